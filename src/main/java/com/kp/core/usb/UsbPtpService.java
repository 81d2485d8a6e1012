/*
 * Tracks one USB camera through detection, permission and removal, using static state that every
 * caller shares. Discovery keeps only devices whose vendor id maps to a known CameraManufacturer
 * and whose product name is present and is not "USB Charger"; the match is stored in
 * attachedDevice. requestPermission then either accepts a device that already has permission or
 * asks the system, whose answer arrives as a broadcast handled by onUsbPermission. In both cases
 * the granted device goes to permissionDevice and to callback.onSuccess. onUsbDetached clears both
 * devices once the granted one leaves the list, and numeric statuses are posted through
 * CommonUtil.newNotifyUsbStatus along the way.
 */
package com.kp.core.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.kp.core.CameraHelper;
import com.kp.core.CameraManufacturer;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.LogHelper;

import java.util.HashMap;
import java.util.Objects;

public class UsbPtpService {

    /**
     * This one string is both the receiver's filter action and the action of the PendingIntent's
     * intent, so permission replies only reach onUsbPermission while the two match;
     * onUsbPermission also locks on it.
     */
    private static final String INNER_ACTION_USB_PERMISSION = "android.permission.USB_PERMISSION";

    /**
     * Set by startUSBConnect; this class only ever calls onSuccess on it, from requestPermission
     * when permission is already held and from onUsbPermission on a grant.
     */
    public static USBConnectCallback callback;

    /**
     * Null until permission is granted, and reset to null by onUsbDetached once the device is
     * gone.
     */
    private static UsbDevice permissionDevice;

    /**
     * The camera most recently picked by discovery; requestPermission dereferences it, so it must
     * be set before that call.
     */
    private static UsbDevice attachedDevice;

    /**
     * Created lazily in requestPermission and dropped on the first permission reply, so a pending
     * request cycle holds at most one registered receiver.
     */
    private static UsbPermissionBroadcastReceiver usbPermissionBroadcastReceiver;

    /**
     * Only while this is true do the attach handlers post status 1, store the device and request
     * permission.
     */
    public static boolean inUsbPage = false;


    /**
     * Stamped with the current time by startUSBConnect when a camera is found, and again after a
     * denied request.
     */
    public static long lastRequestPermissionTimer = 0;

    /**
     * Raised together with lastRequestPermissionTimer, in the same two places.
     */
    public static boolean needRequestPermission = false;

    public static boolean USB_ACCESSORY_ATTACHED = false;

    private Context context;

    public interface USBConnectCallback {
        void onSuccess(UsbDevice device);

        void onFailure(String msg);
    }

    /**
     * 开始枚举USB外设
     */
    public static void startUSBConnect(USBConnectCallback callback) {
        // The callback is stored before scanning, so a grant that arrives later still reaches it.
        UsbPtpService.callback = callback;
        CameraHelper.inCreateLock.set(false);
        // With no matching camera nothing else happens. With one, attachedDevice has already been
        // set by hasCameraUsbDevice, and instead of calling requestPermission the method only
        // posts status 1 and raises the deferred-request flag with a fresh timestamp.
        if (hasCameraUsbDevice(CameraHelper.context)) {
            CommonUtil.newNotifyUsbStatus(1, null, null);
            needRequestPermission = true;
            lastRequestPermissionTimer = System.currentTimeMillis();//重置更新时间
        }
    }

    /**
     * Applies the same two filters twice: the count decides the result, and the forEach assigns
     * each match in turn, so with two cameras attachedDevice ends up as the last one in HashMap
     * order. Example: a known-vendor camera plus a known-vendor device named "USB Charger" returns
     * true with the camera stored. With no match it returns false and leaves attachedDevice
     * unchanged.
     */
    public static boolean hasCameraUsbDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0 && deviceList.values().stream().filter(device -> CameraManufacturer.getInstance(device.getVendorId()) != CameraManufacturer.UN_KNOWN).filter(device -> device.getProductName() != null && !device.getProductName().equals("USB Charger")).count() > 0) {
            deviceList.values().stream().filter(device -> CameraManufacturer.getInstance(device.getVendorId()) != CameraManufacturer.UN_KNOWN).filter(device -> device.getProductName() != null && !device.getProductName().equals("USB Charger")).forEach(device -> attachedDevice = device);
            return true;
        } else
            return false;
    }


    public static UsbDevice getPermissionDevice() {
        return permissionDevice;
    }

    /**
     * True only between a grant and the detach that removes the granted device.
     */
    public static boolean hasPermissionDeviceAttached() {
        return permissionDevice != null;
    }

    public static boolean hasAttachedDevice() {
        return attachedDevice != null;
    }

    /**
     * Any broadcast with a different action is ignored. The receiver is unregistered before the
     * result is read, so the next requestPermission registers a fresh one. Exceptions are logged
     * and swallowed; one thrown while unregistering skips the grant handling entirely.
     */
    static void onUsbPermission(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), INNER_ACTION_USB_PERMISSION)) {
            try {
                if (usbPermissionBroadcastReceiver != null) {
                    context.unregisterReceiver(usbPermissionBroadcastReceiver);
                    usbPermissionBroadcastReceiver = null;
                }
                synchronized (INNER_ACTION_USB_PERMISSION) {
                    // On a grant the device is read from the intent extra, not from
                    // attachedDevice. On a denial the callback is not called; only the timer and
                    // flag that startUSBConnect sets are refreshed.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        LogHelper.i("USB请求权限成功");
                        permissionDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        CommonUtil.newNotifyUsbStatus(3, null, null);
                        if (callback != null) {
                            callback.onSuccess(permissionDevice);
                        }
                    } else {
                        LogHelper.i("USB请求权限失败");
                        lastRequestPermissionTimer = System.currentTimeMillis();
                        needRequestPermission = true;
                    }
                }
            } catch (Exception e) {
                LogHelper.e(e);
            }
        }
    }


    /**
     * Works like onUsbAttached but without any network logging. The first match in HashMap order
     * is used; outside the USB page the attach is ignored and attachedDevice keeps its old value.
     * The permission request uses CameraHelper.context, not the context parameter.
     */
    public static void onUsbAttachedExt(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            deviceList.values().stream().filter(candidate -> CameraManufacturer.getInstance(candidate.getVendorId()) != CameraManufacturer.UN_KNOWN).filter(candidate -> candidate.getProductName() != null && !candidate.getProductName().equals("USB Charger")).findFirst().ifPresent(device -> {
                if (inUsbPage) {
                    CommonUtil.newNotifyUsbStatus(1, null, null);
                    attachedDevice = device;
                    requestPermission(CameraHelper.context);
                }
            });
        }
    }

    public static void onUsbAttached(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            // Every device name is logged before filtering, so devices that are not cameras also
            // show up in the log.
            StringBuffer deviceNames = new StringBuffer("设备插入,列表:");
            deviceList.values().forEach(device -> {
                deviceNames.append(device.getDeviceName() + ",");
            });
            LogHelper.netLog(CameraHelper.albumId, "USB", deviceNames.toString());
            // Unlike hasCameraUsbDevice, findFirst keeps the first match. The page check runs
            // after the log line, so an attach outside the page is still recorded.
            deviceList.values().stream().filter(candidate -> CameraManufacturer.getInstance(candidate.getVendorId()) != CameraManufacturer.UN_KNOWN).filter(candidate -> candidate.getProductName() != null && !candidate.getProductName().equals("USB Charger")).findFirst().ifPresent(device -> {
                LogHelper.netLog(CameraHelper.albumId, "USB", String.format("设备插入:%s,传图界面[%s]", device.getDeviceName(), inUsbPage ? "是" : "否"));
                if (inUsbPage) {
                    CommonUtil.newNotifyUsbStatus(1, null, null);
                    attachedDevice = device;
                    requestPermission(CameraHelper.context);
                }
            });
        }
    }

    /**
     * Returns true only when permission is already held, after storing the device and calling
     * onSuccess synchronously. Otherwise it returns false and the result arrives later through
     * onUsbPermission. attachedDevice must be non-null, because the log line dereferences it
     * before anything else.
     */
    public static boolean requestPermission(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(attachedDevice);
        LogHelper.netLog(CameraHelper.albumId, "USB", String.format("设备:%s,%s", attachedDevice.getDeviceName(), hasPermission ? "有权限" : "无权限,准备请求"));
        if (hasPermission) {
            permissionDevice = attachedDevice;
            if (callback != null)
                callback.onSuccess(permissionDevice);
            return true;
        } else {
            // Registered only when none is present, so repeated requests while a dialog is pending
            // share one receiver.
            if (usbPermissionBroadcastReceiver == null) {
                usbPermissionBroadcastReceiver = new UsbPermissionBroadcastReceiver();
                IntentFilter permissionFilter = new IntentFilter(
                        INNER_ACTION_USB_PERMISSION);
                context.registerReceiver(usbPermissionBroadcastReceiver, permissionFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            }

            // android 12 or above: the system must be able to fill in the permission extras
            int immutableFlag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                immutableFlag = PendingIntent.FLAG_MUTABLE;
            }

            // android 14 or above: also allow the implicit broadcast intent
            immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? (immutableFlag | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT) : immutableFlag;
            // Status 2 is posted before the system dialog. Request code 0 with an identical intent
            // makes repeated calls resolve to the same PendingIntent.
            CommonUtil.newNotifyUsbStatus(2, null, null);
            usbManager.requestPermission(attachedDevice, PendingIntent.getBroadcast(context, 0,
                    new Intent(INNER_ACTION_USB_PERMISSION), immutableFlag));
        }
        return false;
    }

    /**
     * Checks the current device list rather than the intent. Both devices are cleared and
     * CameraHelper.usbDisconnect is called only when the granted device is missing from the list;
     * removing any other device leaves state alone. Status 0 is posted on every call.
     */
    static void onUsbDetached(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (permissionDevice != null && !deviceList.containsValue(permissionDevice)) {
            LogHelper.netLog(CameraHelper.albumId, "USB", String.format("设备拔出:%s", permissionDevice.getDeviceName()));
            attachedDevice = null;
            permissionDevice = null;
            CameraHelper.usbDisconnect();
        }
        CommonUtil.newNotifyUsbStatus(0, null, null);
    }

}
