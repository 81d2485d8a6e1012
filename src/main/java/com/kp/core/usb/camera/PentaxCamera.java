/*
 * A camera subclass that adds no behaviour of its own and relies entirely on UsbCamera.
 */
package com.kp.core.usb.camera;

import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;

public class PentaxCamera extends UsbCamera {
    public PentaxCamera(UsbConnection usbConnection, String albumId) {
        super(usbConnection, albumId);
    }
}
