/*
 * A camera subclass whose tether mode is simply the presence of operation 0x100E, kept in
 * supportedOperation.eventCheck. In tether mode, once the session opens it skips storage
 * enumeration by reporting the single storage id -1. It also deletes each object on the camera
 * right after its original is received, then passes the data to the base class. Events are polled
 * through FujiEventCheckAction.
 */
package com.kp.core.usb.camera;

import com.kp.core.action.EventCheckAction;
import com.kp.core.action.fuji.FujiEventCheckAction;
import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;
import com.kp.core.usb.command.DeleteObjectCommand;
import com.kp.core.util.LogHelper;

import java.util.Set;

/**
 * Fuji Camera
 */
public class FujiCamera extends UsbCamera {

    /**
     * Reported to onStorageGot in place of a real storage list and returned by
     * getDefaultStorageId.
     */
    private static final int DEFAULT_STORAGE_ID = -1;

    public FujiCamera(UsbConnection usbConnection, String albumId) {
        super(usbConnection, albumId);
    }

    @Override
    public void onSessionOpened() {
        super.onSessionOpened();
        // Reads supportedOperation.eventCheck, so the operation set must already have been applied
        // when the session opens.
        if (isTetherMode()) {
            super.onStorageGot(new int[]{DEFAULT_STORAGE_ID});
        }
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return new FujiEventCheckAction(this);
    }

    @Override
    public void updateCameraSupportedOperation(Set<Integer> operationsSupported) {
        super.updateCameraSupportedOperation(operationsSupported);
        supportedOperation.eventCheck = operationsSupported.contains(0x100E);
    }

    public boolean isTetherMode() {
        return supportedOperation.eventCheck;
    }

    public int getDefaultStorageId() {
        return DEFAULT_STORAGE_ID;
    }

    @Override
    public void onOriginReceived(int objectHandle, byte[] data, long elapsed, String userData) {
        if (isTetherMode()) {
            LogHelper.i("Delete Object " + Integer.toHexString(objectHandle));
            // The delete runs synchronously before the base handler receives the data array that
            // was already passed in.
            final DeleteObjectCommand cmd = new DeleteObjectCommand(this, objectHandle);
            cmd.execute();
        }
        super.onOriginReceived(objectHandle, data, elapsed, userData);
    }
}
