/*
 * Closes a Nikon USB session after zeroing two cached property values in the camera's property
 * map.
 */
package com.rallerel.utime.ptp.action.nikon;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.action.CloseSessionAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.CloseSessionCommand;

public class NikonCloseSessionAction extends CloseSessionAction {

    public NikonCloseSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        mCamera.getPropValueMap().put(0xD10B, 0x0);
        mCamera.getPropValueMap().put(0xD1F0, 0x0);
        // The close command's result is not checked, so the cached values stay zeroed even if
        // closing fails.
        CloseSessionCommand command = new CloseSessionCommand(mCamera);
        command.execute();
    }

}
