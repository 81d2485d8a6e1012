/*
 * Camera reached through a UsbConnection, using the USB device id as its identifier. stop runs the
 * base-class stop first, then releases interface 0 and closes the connection.
 */
package com.kp.core.usb;

import com.kp.core.Camera;
import com.kp.core.ConnectType;

/**
 * 通过USB线连接的照相机
 */
public abstract class UsbCamera extends Camera {
    private final UsbConnection usbConnection;

    public UsbCamera(UsbConnection usbConnection, String albumId) {
        super(ConnectType.USB, String.valueOf(usbConnection.getUsbDevice().getDeviceId()), albumId);
        this.usbConnection = usbConnection;
    }

    public UsbConnection getUsbConnection() {
        return usbConnection;
    }

    @Override
    public void stop() {
        super.stop();
        usbConnection.getUsbDeviceConnection().releaseInterface(usbConnection.getUsbDevice().getInterface(0));
        usbConnection.getUsbDeviceConnection().close();
    }
}
