/*
 * Forwards a fixed Operation to the camera's own doCameraOperation in the same way for USB, Wi-Fi
 * and FTP, so the camera class decides what the operation does.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;

public class OperatorAction extends CameraAction {
    /**
     * Set once at construction and passed unchanged to whichever transport runs.
     */
    private final Operation operation;

    public OperatorAction(Camera camera, Operation operation) {
        super(camera);
        this.operation = operation;
    }

    @Override
    protected void executeUsb(UsbCamera camera) {
        camera.doCameraOperation(this.operation);
    }

    @Override
    protected void executeWifi(WifiCamera camera) {
        camera.doCameraOperation(this.operation);
    }

    @Override
    protected void executeFtp(FtpCamera camera) {
        camera.doCameraOperation(this.operation);
    }

    public enum Operation {
        ON_OBJECT_INFO_SYNC
    }
}
