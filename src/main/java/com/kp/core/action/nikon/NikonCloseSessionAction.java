/*
 * Closes a Nikon session. The cached values of properties 0xD10B and 0xD1F0 are set to 0 in the
 * camera's property map before the close command is sent.
 */
package com.kp.core.action.nikon;

import com.kp.core.Camera;
import com.kp.core.action.CloseSessionAction;
import com.kp.core.usb.command.CloseSessionCommand;

public class NikonCloseSessionAction extends CloseSessionAction {

    public NikonCloseSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        camera.getPropValueMap().put(0xD10B, 0);
        camera.getPropValueMap().put(0xD1F0, 0);

        new CloseSessionCommand(camera).execute();
    }
}
