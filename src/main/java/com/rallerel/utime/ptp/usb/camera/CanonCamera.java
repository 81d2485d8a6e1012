/*
 * Canon USB camera: event polling is marked supported when operation 0x9116 is listed, the session
 * opens through the EOS open-session action, and polling uses the EOS event-check action.
 */
package com.rallerel.utime.ptp.usb.camera;

import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.action.canon.EosEventCheckAction;
import com.rallerel.utime.ptp.action.canon.EosOpenSessionAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbConnection;

import java.util.Set;

/**
 *
 * 佳能
 *
 */
public class CanonCamera extends UsbCamera {

    public CanonCamera(UsbConnection usbConnection) {
        super(usbConnection);
    }

    @Override
    protected void updateCameraSupportedOperation(Set<Integer> supported) {
        super.updateCameraSupportedOperation(supported);
        // The base class sets the other flags from the same set first; only eventCheck is
        // overridden afterwards.
        supportedOperation.eventCheck = supported.contains(0x9116);
    }

    @Override
    public void openSession() {
        // 1、设置操作模式
        super.addCameraAction(new EosOpenSessionAction(this));
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return new EosEventCheckAction(this);
    }
}
