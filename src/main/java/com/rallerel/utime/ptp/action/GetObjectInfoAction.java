/*
 * Fetches the object info for one handle over USB or Wi-Fi PTP and hands it to
 * camera.onObjectInfoGot. It skips the request when the camera's photo object map already holds
 * that handle, and removes the handle's entry when the fetch fails.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.GetObjectInfoCommand;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

public class GetObjectInfoAction extends CameraAction {
    private final int objectHandler;

    public GetObjectInfoAction(Camera camera, int objectHandler) {
        super(camera);
        this.objectHandler = objectHandler;
    }

    @Override
    protected void executeUsb(UsbCamera camera) {
        // Once a handle is in the map it is never requested again by this action, so repeated
        // calls such as the daily scan cost one fetch per handle.
        if (camera.getPhotoObjectMap().containsKey(objectHandler)) {
            return;
        }
        GetObjectInfoCommand command = new GetObjectInfoCommand(camera, objectHandler);
        command.execute();
        // A successful command with null info leaves the map untouched, while a failed command
        // removes any entry for the handle.
        if (command.executeSuccessful()) {
            PhotoObjectInfo objectInfo = command.getObjectInfo();
            if (objectInfo != null) {
                camera.onObjectInfoGot(objectHandler, objectInfo);
            }
        } else {
            camera.getPhotoObjectMap().remove(objectHandler);
        }
    }

    @Override
    protected void executeWifi(WifiCamera camera) {
        if (camera.getPhotoObjectMap().containsKey(objectHandler)) {
            return;
        }
        try {
            PhotoObjectInfo objectInfo = WifiPtpHandler.getObjectInfo(camera.getSessionId(), objectHandler);
            if (objectInfo != null) {
                camera.onObjectInfoGot(objectHandler, objectInfo);
            }
        } catch (Exception e) {
            // Only the exception message is logged before the entry is dropped.
            MainLog.getInstance().save(new MainLog.LogMap("PTP", "GetObjectInfoAction").put("error", e.getMessage()));
            camera.getPhotoObjectMap().remove(objectHandler);
        }
    }
}
