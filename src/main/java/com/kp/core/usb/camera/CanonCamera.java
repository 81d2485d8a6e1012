/*
 * A camera subclass that waits a fixed 2 seconds, opens its session with EosOpenSessionAction and
 * then runs the base init. It sets event-check and transfer-complete support from the advertised
 * operations. Each received original is acknowledged with EosTransferCompleteExCommand before the
 * base class handles it, and events are polled through EosEventCheckAction.
 */
package com.kp.core.usb.camera;

import com.kp.core.action.EventCheckAction;
import com.kp.core.action.canon.EosEventCheckAction;
import com.kp.core.action.canon.EosOpenSessionAction;
import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;
import com.kp.core.usb.command.canon.EosTransferCompleteExCommand;

import java.util.Set;

/**
 * Canon Camera
 */
public class CanonCamera extends UsbCamera {


    /**
     * camera in remote mode
     */
    private boolean isRemoteMode = false;

    public CanonCamera(UsbConnection usbConnection, String albumId) {
        super(usbConnection, albumId);
    }

    @Override
    public void init() {
        // Blocks the calling thread for 2 s; an interrupt turns into a RuntimeException, so
        // neither the session nor super.init runs.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        new EosOpenSessionAction(this).execute();
        super.init();
    }


    @Override
    public void updateCameraSupportedOperation(Set<Integer> operationsSupported) {
        super.updateCameraSupportedOperation(operationsSupported);
        // Only these two flags are decided here; all others keep the values the base class set
        // from the same set.
        supportedOperation.eventCheck = operationsSupported.contains(0x9116);
        supportedOperation.completeEvent = operationsSupported.contains(0x91F0);
    }


    @Override
    public void onOriginReceived(int objectHandle, byte[] data, long elapsed, String userData) {
        // The acknowledgment command runs synchronously before super.onOriginReceived gets the
        // data.
        if (supportedOperation.completeEvent) {
            EosTransferCompleteExCommand cmd = new EosTransferCompleteExCommand(this, objectHandle);
            cmd.execute();
        }
        super.onOriginReceived(objectHandle, data, elapsed, userData);
    }


    @Override
    protected EventCheckAction getEventCheckAction() {
        return new EosEventCheckAction(this);
    }
}
