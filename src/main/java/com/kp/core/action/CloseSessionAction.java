/*
 * Sends a close-session command to the camera and then reports a disconnect with code 0 whatever
 * the command's outcome.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.command.CloseSessionCommand;

//关闭会话
public class CloseSessionAction extends CameraAction {
    public CloseSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        try {
            new CloseSessionCommand(camera).execute();
        } catch (Exception e) {
        } finally {
            // This sits in finally, so the disconnect is reported even when the command throws and
            // the catch above discards the exception.
            camera.onDeviceDisconnect(0, "用户主动断开USB");
        }
    }
}
