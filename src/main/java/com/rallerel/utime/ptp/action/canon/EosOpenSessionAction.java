/*
 * Finishes opening a USB session with a Canon EOS camera by switching it to PC mode and then to
 * event mode, reporting the session open only when both commands succeed.
 */
package com.rallerel.utime.ptp.action.canon;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.action.OpenSessionAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.canon.EosSetEventModeCommand;
import com.rallerel.utime.ptp.usb.command.canon.EosSetPcModeCommand;

public class EosOpenSessionAction extends OpenSessionAction {

    public EosOpenSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void onUsbSessionOpened(UsbCamera mCamera) {
        EosSetPcModeCommand command0 = new EosSetPcModeCommand(mCamera);
        command0.execute();
        // Event mode is attempted only after PC mode succeeds; either failure falls through to
        // onInitFailed with code 0.
        if (command0.executeSuccessful()) {
            EosSetEventModeCommand command = new EosSetEventModeCommand(mCamera);
            command.execute();
            if (command.executeSuccessful()) {
                mCamera.onSessionOpened();
                return;
            }
        }
        mCamera.onInitFailed(0, "session开启失败，请重启相机后重试~");
    }

}
