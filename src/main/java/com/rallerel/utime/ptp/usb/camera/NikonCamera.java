/*
 * Nikon USB camera: it opens the session with a Nikon action, opens an MtpDevice on the same USB
 * connection once the session is up, and queues work to read property codes after connecting. It
 * also writes 1 to property 0xD1F0 in two cases: when the codes are retrieved on some models, and
 * when the value is seen as 0 or missing on the other models. Events are polled through the Nikon
 * event-check action.
 */
package com.rallerel.utime.ptp.usb.camera;

import android.mtp.MtpDevice;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.action.nikon.NikonEventCheckAction;
import com.rallerel.utime.ptp.action.nikon.NikonGetDevicePropCodesAction;
import com.rallerel.utime.ptp.action.nikon.NikonOpenSessionAction;
import com.rallerel.utime.ptp.action.nikon.NikonSetDevicePropValueAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 *
 * 尼康
 *
 */
public class NikonCamera extends UsbCamera {

    public NikonCamera(UsbConnection usbConnection) {
        super(usbConnection);
    }

    @Override
    protected void updateCameraSupportedOperation(Set<Integer> supported) {
        super.updateCameraSupportedOperation(supported);
        // Event polling depends on operation 0x90c7 being listed; the other flags come from the
        // base call.
        supportedOperation.eventCheck = supported.contains(0x90c7);
    }

    @Override
    public void openSession() {
        MainLog.getInstance().save(new MainLog.LogMap("openSession", "NikonOpenSessionAction"));
        // 1、设置操作模式
        super.addCameraAction(new NikonOpenSessionAction(this));
    }

    /**
     * Opened in onSessionOpened on the device and connection that the PTP link already uses.
     */
    private MtpDevice mtpDevice;
    @Override
    public void onSessionOpened() {
        // The MtpDevice is opened before the base continues the session steps.
        mtpDevice = new MtpDevice(getUsbConnection().getUsbDevice());
        mtpDevice.open(getUsbConnection().getUsbDeviceConnection());

        super.onSessionOpened();
    }

    @Override
    public void onCameraConnected() {
        super.onCameraConnected();
        // Queued after the base connect steps, so the property-code read runs behind whatever they
        // queued.
        actionQueue.add(new NikonGetDevicePropCodesAction(this));
    }

    @Override
    public void onPropertyChanged(int propCode, int value) {
        super.onPropertyChanged(propCode, value);
        if (getPropValueMap().containsKey(0xD1F0)) {
            Integer propCodesD1F0Value = getPropValueMap().get(0xD1F0);
            // For a model outside this list, a 0 or null value is stored as 1 locally before the
            // write is queued, so the next property change does not queue the same write again.
            if ((propCodesD1F0Value == null || propCodesD1F0Value == 0) && !Arrays.asList("Z 6", "Z 7", "D5", "D850", "D7200", "D7500", "D500").contains(getDeviceInfo().mModel)) {
                getPropValueMap().put(0xD1F0, 1);
                actionQueue.add(new NikonSetDevicePropValueAction(this, 0xD1F0, 1, 1));
            }
        }
    }

    @Override
    public void onPropCodesRetrieve(List<Integer> propCodes) {
        super.onPropCodesRetrieve(propCodes);
        // For these four models the write is queued only when the device info lists operation
        // 0x1016.
        if (Arrays.asList("D850", "Z 6", "Z 7", "D5").contains(getDeviceInfo().mModel)
            && Arrays.stream(getDeviceInfo().mOperationsSupported).boxed().anyMatch(v -> v == 0x1016)) {
            actionQueue.add(new NikonSetDevicePropValueAction(this, 0xD1F0, 1, 1));
        }
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return new NikonEventCheckAction(this);
    }
}
