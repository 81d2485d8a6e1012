/*
 * A camera subclass that adds no behaviour of its own and relies entirely on UsbCamera.
 */
package com.kp.core.usb.camera;

import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;

public class GoproCamera extends UsbCamera {
    public GoproCamera(UsbConnection usbConnection, String albumId) {
        super(usbConnection, albumId);

    }
}
