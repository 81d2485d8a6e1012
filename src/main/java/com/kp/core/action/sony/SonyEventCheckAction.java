/*
 * Sony event check that replaces the inherited behavior: execute only runs one
 * SonyRemoteGetDevicePropCommand on the camera and never calls super.execute.
 */
package com.kp.core.action.sony;

import com.kp.core.Camera;
import com.kp.core.action.EventCheckAction;
import com.kp.core.usb.command.sony.SonyRemoteGetDevicePropCommand;

public class SonyEventCheckAction extends EventCheckAction {

    public SonyEventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        new SonyRemoteGetDevicePropCommand(camera).execute();
    }
}
