/*
 * Obtains the storage ids from the camera and hands them to onStorageGot, or reports onInitFailed
 * with code 0 when the read fails.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.camera.FujiCamera;
import com.rallerel.utime.ptp.usb.camera.PanasonicCamera;
import com.rallerel.utime.ptp.usb.command.GetStorageIDsCommand;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

public class GetStorageAction extends CameraAction {
    public GetStorageAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void executeUsb(UsbCamera camera) {
        // Panasonic and Fuji USB bodies skip the storage query and get the single id -1 instead.
        if (camera instanceof PanasonicCamera || camera instanceof FujiCamera) {
            this.camera.onStorageGot(new int[]{-1});
        } else {
            GetStorageIDsCommand command = new GetStorageIDsCommand(camera);
            command.execute();
            if (command.executeSuccessful()) {
                this.camera.onStorageGot(command.getStorageIds());
            } else {
                this.camera.onInitFailed(0, "读取存储卡信息失败，请重启相机后重试~");
            }
        }
    }

    @Override
    protected void executeWifi(WifiCamera camera) {
        try {
            int[] ids = WifiPtpHandler.getStorageIds(camera.getSessionId());
            // A null or empty id array counts as a failure, just like an exception thrown by the
            // handler.
            if (ids != null && ids.length > 0) {
                this.camera.onStorageGot(ids);
            } else {
                this.camera.onInitFailed(0, "读取存储卡信息失败，请重启相机后重试~");
            }
        } catch (Exception e) {
            camera.onInitFailed(0, "读取存储卡信息异常，请重启相机后重试~");
        }
    }
}
