/*
 * Base for cameras reached over USB: it binds a camera to one UsbConnection and identifies it by
 * the USB device's numeric ID as a string.
 */
package com.rallerel.utime.ptp.usb;

import com.rallerel.utime.ptp.Camera;

public abstract class UsbCamera extends Camera {

    private final UsbConnection usbConnection;

    public UsbCamera(UsbConnection usbConnection) {
        super(Camera.ConnectType.USB, String.valueOf(usbConnection.getUsbDevice().getDeviceId()));
        this.usbConnection = usbConnection;
    }

    public UsbConnection getUsbConnection() {
        return usbConnection;
    }

}
