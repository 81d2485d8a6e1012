/*
 * Fuji USB camera: after the session opens it skips storage enumeration and reports one fixed
 * storage id, and events are polled through the Fuji event-check action.
 */
package com.rallerel.utime.ptp.usb.camera;

import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.action.fuji.FujiEventCheckAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbConnection;

/**
 *
 * 富士
 *
 */
public class FujiCamera extends UsbCamera {
    /**
     * The same value is passed to onStorageGot and returned by getDefaultStorageId.
     */
    private final static int DEFAULT_STORAGE_ID = 0xFFFFFFFF;

    public FujiCamera(UsbConnection usbConnection) {
        super(usbConnection);
    }

    @Override
    public void onSessionOpened() {
        // The base onSessionOpened is not called; the fixed id list goes straight to onStorageGot.
        super.onStorageGot(new int[]{DEFAULT_STORAGE_ID});
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return new FujiEventCheckAction(this);
    }

    public int getDefaultStorageId() {
        return DEFAULT_STORAGE_ID;
    }
}
