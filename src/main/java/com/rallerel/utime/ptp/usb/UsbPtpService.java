/*
 * Finds a camera among the attached USB devices, gets the user's permission when needed, and opens
 * a PTP link to it. scanDevices and onUsbAttached list the devices, pick one, and either call
 * initPtpUsb directly or register a one-shot receiver and request permission; the granted result
 * comes back through onUsbPermission into initPtpUsb. initPtpUsb claims a still-image interface
 * with bulk in and out endpoints, builds the camera class that matches the vendor, and hands it to
 * CameraService. onUsbDetached reports the current camera as disconnected once its device is gone.
 * While CameraService already holds a camera, attach and init calls return without doing anything.
 */
package com.rallerel.utime.ptp.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraManufacturer;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.usb.camera.CanonCamera;
import com.rallerel.utime.ptp.usb.camera.FujiCamera;
import com.rallerel.utime.ptp.usb.camera.GoproCamera;
import com.rallerel.utime.ptp.usb.camera.NikonCamera;
import com.rallerel.utime.ptp.usb.camera.PanasonicCamera;
import com.rallerel.utime.ptp.usb.camera.PentaxCamera;
import com.rallerel.utime.ptp.usb.camera.SonyCamera;

import java.util.HashMap;
import java.util.Objects;

/**
 * 扫描USB设备
 */
public class UsbPtpService {
    /**
     * The same action string goes into the IntentFilter and the PendingIntent, so the permission
     * result reaches only the receiver registered here; the constant is also the lock in
     * onUsbPermission.
     */
    private final static String INNER_ACTION_USB_PERMISSION = "android.permission.USB_PERMISSION";

    /**
     * Set while a permission request is pending and cleared by onUsbPermission; it is the only
     * state this class keeps between calls.
     */
    private static UsbPermissionBroadcastReceiver usbPermissionBroadcastReceiver;

    /**
     * Runs the same path as an attach event, so a manual scan also does nothing while a camera is
     * connected.
     */
    public static void scanDevices(Context mContext) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "scanDevices"));
        onUsbAttached(mContext, false);
    }

    static void onUsbPermission(Context mContext, Intent intent) {
        if (Objects.equals(intent.getAction(), INNER_ACTION_USB_PERMISSION)) {
            try {
                // Unregistering first makes the receiver fire once per request; a later request
                // registers a new one.
                if (usbPermissionBroadcastReceiver != null) {
                    mContext.unregisterReceiver(usbPermissionBroadcastReceiver);
                    usbPermissionBroadcastReceiver = null;
                }
                // Locks on the string constant, so permission results are handled one at a time;
                // initPtpUsb also holds the class lock.
                synchronized (INNER_ACTION_USB_PERMISSION) {
                    // 是否允许访问设备
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // 设备的参数
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        MainLog.getInstance().save(new MainLog.LogMap("PTP", "USB设备已授权")
                                .put("deviceId", usbDevice.getDeviceId())
                                .put("vendorId", usbDevice.getVendorId()));
                        initPtpUsb(mContext, usbDevice);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    static void onUsbAttached(Context mContext, boolean alwaysAutoConnect) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onUsbAttached1"));
        // An active camera is never replaced by a newly plugged device.
        if (CameraService.getCamera() != null) {
            return;
        }
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onUsbAttached2"));
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> list = usbManager.getDeviceList();
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onUsbAttached3 " + list.size()));
        if (list != null && list.size() > 0) {
            // peek logs every device before filtering; the filter keeps devices whose vendor id
            // maps to a known manufacturer and whose product name is set and is not "USB Charger";
            // findFirst then takes one in HashMap order, so with two cameras plugged in, plug
            // order does not decide which one is used.
            MainLog.getInstance().save(new MainLog.LogMap("PTP", "发现USB设备").put("数量", list.size()));
            // 权限管理
            list.values().stream()
                    .peek(device -> MainLog.getInstance().save(new MainLog.LogMap("PTP", "USB设备插入")
                            .put("deviceId", device.getDeviceId())
                            .put("vendorId", device.getVendorId())
                            .put("content", device.toString()))) // 打印调试
                    .filter(device -> CameraManufacturer.getInstance(device.getVendorId()) != CameraManufacturer.UN_KNOWN && device.getProductName() != null && !device.getProductName().equals("USB Charger"))
                    .findFirst()
                    .ifPresent(device -> {
                        // With permission already held the device is opened at once; otherwise the
                        // grant arrives later as a broadcast.
                        boolean hasPermission = usbManager.hasPermission(device);
                        MainLog.getInstance().save(new MainLog.LogMap("PTP", "USB设备识别出相机-" + (hasPermission ? "已授权" : "未授权")).important());
                        if (hasPermission) {
                            initPtpUsb(mContext, device);
                        } else {
                            // The receiver is registered before requestPermission so the reply
                            // broadcast cannot arrive while nobody is listening.
                            usbPermissionBroadcastReceiver = new UsbPermissionBroadcastReceiver();
                            mContext.registerReceiver(usbPermissionBroadcastReceiver, new IntentFilter(INNER_ACTION_USB_PERMISSION));
                            // From Android 12 (API S) a PendingIntent must declare its mutability,
                            // so FLAG_MUTABLE is passed there and 0 before: the system fills in the
                            // grant extras. A mutable intent names its package.
                            usbManager.requestPermission(
                                    device,
                                    PendingIntent.getBroadcast(
                                            mContext,
                                            0,
                                            new Intent(INNER_ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                                            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE
                                    )
                            );
                        }
                    });
        }
    }

    /**
     * Compares the devices still attached with the active camera instead of reading the detached
     * device from the intent.
     */
    static void onUsbDetached(Context mContext) {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> list = usbManager.getDeviceList();
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "DETACHED onUsbDetached").put("deviceList", list));
        if (list != null) {
            Camera camera = CameraService.getCamera();
            // Camera ids are the USB connect type, a dash and the device id; for a camera on
            // device id 1003, only an attached device with id 1003 keeps it open, and otherwise
            // CameraService is told it disconnected.
            if (camera != null && list.values()
                    .stream()
                    .noneMatch(device -> (Camera.ConnectType.USB + "-" + device.getDeviceId()).equals(camera.getCameraId()))) {
                // 关闭使用中的相机
                CameraService.onCameraDisconnected(camera.getCameraId(), "usb拔出");
            }
        }
    }

    /**
     * 初始化
     */
    public static synchronized void initPtpUsb(Context mContext, UsbDevice usbDevice) {
        if (CameraService.getCamera() != null) { // 已有相机时不重复初始化
            return;
        }
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "USB设备初始化开始")
                .put("deviceId", usbDevice.getDeviceId())
                .put("vendorId", usbDevice.getVendorId())
                .put("interfaceCount", usbDevice.getInterfaceCount()));
        // 连接设备
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // UsbManager.openDevice returns null when the device cannot be opened; claimInterface then
        // throws, and the catch below logs it for each interface.
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);

        // Walks the interfaces in order and stops at the first still-image interface that can be
        // claimed with force, detaching any kernel driver.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            try {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                // 是否是照相机 或 用于照相机接口
                // 锁定当前接口供独家使用
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE
                        && usbDeviceConnection.claimInterface(usbInterface, true)
                ) {
                    UsbEndpoint epBulkIn = null;
                    UsbEndpoint epBulkOut = null;
                    int end = usbInterface.getEndpointCount();
                    // Keeps the last bulk IN and last bulk OUT endpoint; interrupt endpoints are
                    // skipped.
                    for (int n = 0; n < end; n++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(n);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                epBulkIn = endpoint;
                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                epBulkOut = endpoint;
                            }
                        }
                    }
                    // Without both bulk directions a PTP exchange cannot run, so the loop logs the
                    // case and moves on to the next interface.
                    if (epBulkIn == null || epBulkOut == null) {
                        MainLog.getInstance().save(new MainLog.LogMap("PTP", "USB设备初始化异常-01")
                                .important()
                                .put("deviceId", usbDevice.getDeviceId())
                                .put("vendorId", usbDevice.getVendorId())
                        );
                        continue;
                    }
                    UsbConnection usbConnection = new UsbConnection(usbDevice, usbDeviceConnection, epBulkIn, epBulkOut);

                    UsbCamera camera = null;
                    // The manufacturer is looked up from the vendor id again; any value without a
                    // case here leaves camera null.
                    switch (CameraManufacturer.getInstance(usbDevice.getVendorId())) {
                        case CANON:
                            camera = new CanonCamera(usbConnection);
                            break;
                        case NIKON:
                            camera = new NikonCamera(usbConnection);
                            break;
                        case FUJI:
                            camera = new FujiCamera(usbConnection);
                            break;
                        case PANASONIC:
                            camera = new PanasonicCamera(usbConnection);
                            break;
                        case SONY:
                            camera = new SonyCamera(usbConnection);
                            break;
                        case PENTAX:
                            camera = new PentaxCamera(usbConnection);
                            break;
                        case GOPRO:
                            camera = new GoproCamera(usbConnection);
                            break;
                    }

                    // On success the connection stays open for the camera; with no matching class
                    // it is closed, and the method returns either way after the first claimed
                    // interface with both endpoints.
                    if (camera != null) {
                        CameraService.onCameraInit(camera);
                    } else {
                        // Closing the connection releases the claimed interface too.
                        usbDeviceConnection.close();
                    }
                    // 仅支持单个usb相机
                    return;
                }
            } catch (Exception e) {
                MainLog.getInstance().save(new MainLog.LogMap("PTP", "USB设备初始化异常-02")
                        .important()
                        .put("deviceId", usbDevice.getDeviceId())
                        .put("vendorId", usbDevice.getVendorId())
                        .error(e));
            }
        }
        // Reached only when no interface was used; the null check covers a failed openDevice.
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
        }
    }
}
