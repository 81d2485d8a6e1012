/*
 * Pentax USB camera that takes every step of session setup and event handling unchanged from
 * UsbCamera.
 */
package com.rallerel.utime.ptp.usb.camera;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbConnection;

/**
 *
 * 宾得
 *
 */
public class PentaxCamera extends UsbCamera {

    public PentaxCamera(UsbConnection usbConnection) {
        super(usbConnection);
    }
}
