/*
 * Camera action that asks the camera to sync object info for one storage; each of the three
 * transport-specific overrides, for USB, Wi-Fi and FTP, forwards the same storageId and syncIndex
 * unchanged to that camera's onStorageObjectInfoSync.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;

public class ObjectInfoSyncAction extends CameraAction {
    /**
     * Both fields are final and set only in the constructor.
     */
    private final int storageId;
    private final int syncIndex;

    public ObjectInfoSyncAction(Camera camera, int storageId, int syncIndex) {
        super(camera);
        this.storageId= storageId;
        this.syncIndex = syncIndex;
    }

    @Override
    protected void executeUsb(UsbCamera camera) {
        camera.onStorageObjectInfoSync(storageId, syncIndex);
    }

    @Override
    protected void executeWifi(WifiCamera camera) {
        camera.onStorageObjectInfoSync(storageId, syncIndex);
    }

    @Override
    protected void executeFtp(FtpCamera camera) {
        camera.onStorageObjectInfoSync(storageId, syncIndex);
    }
}
