/*
 * GoPro USB camera that takes every step of session setup and event handling unchanged from
 * UsbCamera.
 */
package com.rallerel.utime.ptp.usb.camera;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbConnection;

/**
 * GoPro
 */
public class GoproCamera extends UsbCamera {

    public GoproCamera(UsbConnection usbConnection) {
        super(usbConnection);
    }
}
