/*
 * A camera subclass that treats the advertised event 0xC108 as tether mode. In that mode, when the
 * session opens it reports the single storage id -1, the same value getDefaultStorageId returns,
 * instead of enumerating storages; events are polled through PanasonicEventCheckAction.
 */
package com.kp.core.usb.camera;

import com.kp.core.action.EventCheckAction;
import com.kp.core.action.panasonic.PanasonicEventCheckAction;
import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;

import java.util.Arrays;

/**
 * 松下相机
 */
public class PanasonicCamera extends UsbCamera {
    public PanasonicCamera(UsbConnection usbConnection, String albumId) {
        super(usbConnection, albumId);

    }


    @Override
    public void onSessionOpened() {
        super.onSessionOpened();
        if (isTetherMode())
            super.onStorageGot(new int[]{-1});
    }

    public boolean isTetherMode() {
        // Reads deviceInfo directly, so device info must already be loaded when the session opens.
        return Arrays.stream(deviceInfo.mEventsSupported).anyMatch(event -> event == 0xC108);
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return new PanasonicEventCheckAction(this);
    }

    public int getDefaultStorageId() {
        return -1;
    }

}
