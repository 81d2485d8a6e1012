/*
 * Base type for one camera command: execute logs the action and routes it to the variant for the
 * camera's connection type. USB and WIFI variants must be written by each subclass, while the FTP
 * variant does nothing unless overridden.
 */
package com.rallerel.utime.ptp;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;

/**
 * AbstractAction
 */

public abstract class CameraAction {

    protected final Camera camera;

    protected CameraAction(Camera camera) {
        this.camera = camera;
    }

    /**
     * The cast requires the camera's class to match its connect type; a USB camera that is not a
     * UsbCamera throws ClassCastException, and PHONE cameras run nothing.
     */
    public void execute() {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", this.getClass().getSimpleName()).put("params", this.toString()));
        switch (camera.getConnectType()) {
            case USB:
                executeUsb((UsbCamera) this.camera);
                break;
            case WIFI:
                executeWifi((WifiCamera) this.camera);
                break;
            case FTP:
                executeFtp((FtpCamera) this.camera);
            default:
                break;
        }

    }


    protected abstract void executeUsb(UsbCamera usbCamera);

    protected abstract void executeWifi(WifiCamera wifiCamera);

    protected void executeFtp(FtpCamera ftpCamera) {

    }

    public enum GetObjectOperation {

        LOAD(true), //首次加载获取Object
        ADDED(true), //添加时获取
        ORIGIN(true), //相机操作
        /**
         * Every constant passes true, so Camera.getObject always puts these requests on the
         * priority queue.
         */
        UPLOAD(true);

        private final boolean priority;

        GetObjectOperation(boolean priority) {
            this.priority = priority;
        }

        public boolean isPriority() {
            return priority;
        }
    }

    @Override
    public String toString() {
        // Default log text for the action's parameters; subclasses override it to show their
        // arguments.
        return "{}";
    }
}
