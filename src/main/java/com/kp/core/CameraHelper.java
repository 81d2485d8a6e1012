/*
 * Creates the one current camera and keeps it, with its context and album id, in static fields
 * shared across the app. createCamera builds either a USB PTP camera or an FTP camera. For USB it
 * claims the still-image interface and picks a maker-specific class by vendor id. It runs init
 * only when the new camera reports connected. inCreateLock marks the span of a createCamera call,
 * and usbDisconnect passes a cable removal on to the stored camera.
 */
package com.kp.core;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.kp.core.action.GetDeviceInfoAction;
import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;
import com.kp.core.usb.UsbPtpService;
import com.kp.core.usb.camera.CanonCamera;
import com.kp.core.usb.camera.FujiCamera;
import com.kp.core.usb.camera.GoproCamera;
import com.kp.core.usb.camera.NikonCamera;
import com.kp.core.usb.camera.PanasonicCamera;
import com.kp.core.usb.camera.PentaxCamera;
import com.kp.core.usb.camera.SonyCamera;
import com.kp.core.util.DeviceInfoUtil;
import com.kp.core.util.LogHelper;
import com.kp.core.wifi.FtpCamera;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相机工具类
 */
public class CameraHelper {

    /**
     * Set to true as soon as createCamera starts, and back to false when it ends.
     */
    public static AtomicBoolean inCreateLock = new AtomicBoolean(false);
    public static Context context;// 上下文对象
    public static String albumId; // 相册id
    /**
     * Overwritten by every createCamera call, with null when creation fails or the device is not
     * connected.
     */
    public static Camera camera; // 相机对象
    public static long noSpaceTipTime; // 无空间提醒时间
    public static boolean autoUpload; // 是否自动上传

    /**
     * 创建相机对象
     *
     * @param type：PTP或FTP
     */
    public static Camera createCamera(Context context, String type, String albumId, Camera.EventHandler eventHandler, Camera.UsbNotifyHandler usbNotifyHandler) {
        try {
            // Set inside the try, so the finally block clears it on every exit, including when an
            // exception is thrown.
            inCreateLock.set(true);
            CameraHelper.context = context;
            CameraHelper.albumId = albumId;
            Camera newCamera = null;
            // Any type other than "PTP" or "FTP" leaves newCamera null, so camera becomes null. A
            // null type throws here and is handled by the catch below.
            if (type.equals("PTP")) {
                // PTP相机
                newCamera = createUsbCamera(context, UsbPtpService.getPermissionDevice(), albumId);
                if (newCamera != null) {
                    // Runs right after construction, before the connected flag is read below.
                    new GetDeviceInfoAction(newCamera).execute();
                    LogHelper.netLog(albumId, "PTP|照片", "创建相机,连接状态:" + newCamera.connected);
                }
            } else if (type.equals("FTP")) {
                // wifi连接模式
                newCamera = new FtpCamera(albumId);
            }
            // A camera that exists but reports not connected is dropped, so a caller gets back
            // either a connected camera that has been through init, or null.
            if (newCamera != null && newCamera.connected) {
                // 设置回调函数
                newCamera.setEventHandler(eventHandler);
                newCamera.setUsbNotifyHandler(usbNotifyHandler);
                // 初始化相机
                LogHelper.netLog(albumId, "PTP|照片", "执行相机初始化");
                newCamera.init();
            } else {
                newCamera = null;
            }
            camera = newCamera;
        } catch (Exception e) {
            // Any failure, including one thrown by init, clears the shared camera and writes the
            // top of the stack trace to the album's network log.
            LogHelper.e(e);
            camera = null;
            LogHelper.netLog(albumId, "PTP|USB", LogHelper.getExceptionStackTop(e));
        } finally {
            inCreateLock.set(false);
        }
        return camera;
    }

    /**
     * 判断当前连接的usb是否为USB3协议
     *
     * @param usbDevice: 当前连接的usb设备
     */
    private static boolean isUsb3(UsbDevice usbDevice) {
        boolean usb3 = false;
        // A null device, or one with no interfaces, counts as not USB3. Only the first interface
        // is checked.
        if (usbDevice != null && usbDevice.getInterfaceCount() > 0) {
            UsbInterface usbInterface = usbDevice.getInterface(0);
            int maxInPacketSize = 0;
            int maxOutPacketSize = 0;
            int count = usbInterface.getEndpointCount();
            // If several bulk endpoints share a direction, the last one's packet size wins.
            for (int i = 0; i < count; i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        maxInPacketSize = endpoint.getMaxPacketSize();
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        maxOutPacketSize = endpoint.getMaxPacketSize();
                    }
                }
            }
            // Needs both bulk directions at 1024 bytes or more. For example, 512-byte bulk
            // packets, the USB2 high-speed maximum, give false.
            usb3 = maxInPacketSize >= 1024 && maxOutPacketSize >= 1024;
        }
        return usb3;
    }

    // USB连接
    private static synchronized UsbCamera createUsbCamera(Context context, UsbDevice usbDevice, String albumId) {
        // The method is synchronized, so concurrent calls open and claim the device one at a time.
        // openDevice returns null when opening fails; claimInterface below then throws for each
        // still-image interface, each attempt is logged, and null is returned.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
        // A null device throws here, outside the loop's try, and createCamera's catch handles it.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            try {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                // Only still-image class interfaces are used. claimInterface with force true
                // detaches any kernel driver that holds the interface.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE
                        && usbConnection.claimInterface(usbInterface, true)) {
                    // The log line records the maker name, the vendor id and the role of each
                    // endpoint found, in endpoint order.
                    StringBuffer sb = new StringBuffer("M:" + usbDevice.getManufacturerName()
                            + ",V:" + usbDevice.getVendorId() + ",EndPoint:");
                    int epCount = usbInterface.getEndpointCount();
                    UsbEndpoint bulkIn = null;
                    UsbEndpoint bulkOut = null;
                    UsbEndpoint interruptIn = null;
                    // Endpoints are sorted by type and direction. If several share a role, the
                    // last one seen is kept. The interrupt-in endpoint is optional and may stay
                    // null.
                    for (int k = 0; k < epCount; k++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(k);

                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                sb.append("BULK_IN,");
                                bulkIn = endpoint;
                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                sb.append("BULK_OUT,");
                                bulkOut = endpoint;
                            }
                        }
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                                && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            sb.append("INTERRUPT_IN,");
                            interruptIn = endpoint;
                        }
                    }
                    LogHelper.netLog(albumId, "USB", sb.toString());
                    LogHelper.netLog(albumId, "USB", DeviceInfoUtil.getDeviceInfo(context) + "\nUSB mode:" + (isUsb3(usbDevice) ? "USB3" : "USB2"));
                    // Without both bulk endpoints, this interface is passed over and the loop
                    // tries the next one.
                    if (bulkIn != null && bulkOut != null) {
                        UsbConnection connection = new UsbConnection(usbDevice, usbConnection, bulkIn, bulkOut, interruptIn);
                        UsbCamera camera;
                        // The vendor id picks the maker-specific class. For example, 0x04B0 maps
                        // to NIKON and gives a NikonCamera, while an unlisted id maps to UN_KNOWN,
                        // falls to default and gives null.
                        switch (CameraManufacturer.getInstance(usbDevice.getVendorId())) {
                            case CANON:
                                camera = new CanonCamera(connection, albumId);
                                break;
                            case NIKON:
                                camera = new NikonCamera(connection, albumId);
                                break;
                            case FUJI:
                                camera = new FujiCamera(connection, albumId);
                                break;
                            case PANASONIC:
                                camera = new PanasonicCamera(connection, albumId);
                                break;
                            case SONY:
                                camera = new SonyCamera(connection, albumId);
                                break;
                            case PENTAX:
                                camera = new PentaxCamera(connection, albumId);
                                break;
                            case GOPRO:
                                camera = new GoproCamera(connection, albumId);
                                break;
                            default:
                                camera = null;
                                break;
                        }
                        if (camera == null) {
                            // Closing the connection releases the claimed interface too.
                            usbConnection.close();
                        }
                        // Returns at the first interface that has both bulk endpoints, even with
                        // null, so later interfaces are not tried once an unsupported maker is
                        // found.
                        return camera;
                    }
                }
            } catch (Exception e) {
                // An exception on one interface is logged, and the loop moves on to the next
                // interface.
                LogHelper.netLog(albumId, "PTP|USB", LogHelper.getExceptionStackTop(e));
            }
        }
        // Reached when no interface produced a result. The null check covers a failed openDevice.
        if (usbConnection != null) {
            usbConnection.close();
        }
        return null;
    }

    public static void usbDisconnect() {
        // Passes the unplug on only when a camera exists and is still connected, with 0 and a
        // fixed cause text as arguments.
        if (camera != null && camera.connected) {
            camera.onDeviceDisconnect(0, "USB设备拔出");
        }
    }

}
