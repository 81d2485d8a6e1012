/*
 * Tracks which camera vendors are attached over USB and reacts to attach and detach broadcasts. On
 * attach it scans every currently attached device. It records one vendor ID not yet seen whose
 * manufacturer is known, and then brings the app to the front. On detach it drops each recorded
 * vendor ID that has no remaining device and calls UsbPtpService once for each dropped ID. This
 * state lives in a static set shared by all instances.
 */
package com.rallerel.utime.ptp.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.CameraManufacturer;
import com.rallerel.utime.util.AppUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UsbBroadcastReceiver extends BroadcastReceiver {


    /**
     * Vendor IDs recorded on attach; being static, the set outlives a single receiver instance and
     * persists between broadcasts in the same process.
     */
    static HashSet<Integer> vendorIds = new HashSet<>();

    @Override
    public void onReceive(Context context, Intent intent) {

        MainLog.getInstance().save(new MainLog.LogMap("PTP", "UsbBroadcastReceiver.onReceive")
                .put("action", intent.getAction()).put("UsbBroadcastReceiver", this));
        Context appContext = context.getApplicationContext();
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            // Because findAny short-circuits this sequential stream, peek runs only up to the
            // first matching device, so at most one new vendor ID is recorded per attach
            // broadcast.
            deviceList.values().stream()
                    .filter(usbDevice -> !vendorIds.contains(usbDevice.getVendorId()))
                    .filter(usbDevice -> CameraManufacturer.getInstance(usbDevice.getVendorId())
                            != CameraManufacturer.UN_KNOWN)
                    .peek(usbDevice -> vendorIds.add(usbDevice.getVendorId()))
                    .findAny()
                    .ifPresent(usbDevice -> AppUtil.moveAppToFront());

            MainLog.getInstance().save(new MainLog.LogMap("PTP", "ATTACHED vendorIds " + vendorIds.size()));
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {

            MainLog.getInstance().save(new MainLog.LogMap("PTP", "DETACHED onUsbDetached111")
                    .put("deviceList", deviceList.size())
                    .put("UsbBroadcastReceiver", this));
            // An explicit iterator lets entries be removed while the set is being looped over.
            Iterator<Integer> iterator = vendorIds.iterator();
            while (iterator.hasNext()) {
                Integer vendorId = iterator.next();
                long count = deviceList.values().stream()
                        .filter(usbDevice -> usbDevice.getVendorId() == vendorId)
                        .count();
                if (count == 0) {
                    UsbPtpService.onUsbDetached(appContext);
                    iterator.remove();
                }
            }


            MainLog.getInstance().save(new MainLog.LogMap("PTP", "DETACHED vendorIds " + vendorIds.size()));
        }
    }
}
