/*
 * Detects new JPEG files on a Fuji camera over USB by polling: it lists the JPEG object handles on
 * the default storage and reports each handle not yet in that storage's cached list as added.
 */
package com.rallerel.utime.ptp.action.fuji;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraStorageInfo;
import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.camera.FujiCamera;
import com.rallerel.utime.ptp.usb.command.GetObjectHandlesCommand;

public class FujiEventCheckAction extends EventCheckAction {

    public FujiEventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        FujiCamera fujiCamera = (FujiCamera) mCamera;
        CameraStorageInfo cameraStorageInfo = camera.getStorageInfoMap().get(fujiCamera.getDefaultStorageId());
        if (cameraStorageInfo == null) {
            // Without storage info for the default storage there is no list to compare against, so
            // the poll is skipped.
            return;
        }

        // 0x3801, the PTP format code for JPEG
        GetObjectHandlesCommand objectHandlesCommand = new GetObjectHandlesCommand(
                mCamera, fujiCamera.getDefaultStorageId(), 0x3801);
        objectHandlesCommand.execute();

        if (objectHandlesCommand.executeSuccessful()) {
            int[] objectHandles = objectHandlesCommand.getObjectHandles();
            for (Integer objectHandle : objectHandles) {
                // The cached list only grows, so a handle repeated in one reply or already seen on
                // an earlier poll is reported once.
                if (!cameraStorageInfo.getJpgObjectHandlerList().contains(objectHandle)) {
                    cameraStorageInfo.getJpgObjectHandlerList().add(objectHandle);
                    camera.onObjectAdded(objectHandle, false, null);
                }
            }
        }
    }

}
