/*
 * Finds USB cameras and opens a bulk connection to them. Devices arrive three ways: the
 * already-attached list, posted as scan messages at startup; system attach broadcasts; and the
 * permission reply caught by an inner receiver that the constructor registers. All three reach
 * processUsbSystemBroadcastAttached. It filters by vendor, asks for permission when needed, then
 * claims an interface with both bulk directions and hands it to UTDeviceUsb. Detach broadcasts
 * disconnect the device by an id built from its product id, and onDestroy must be called to
 * unregister the receiver.
 */
package com.rallerel.utime.core.connect;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.rallerel.utime.camera.UTManageDevice;
import com.rallerel.utime.camera.device.PtpConstants;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.node.UTNodeConnectUsb;
import com.rallerel.utime.camera.node.UTNodeMsg;
import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTMessage;
import com.rallerel.utime.core.UTMessageType;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTThread;
import com.rallerel.utime.core.UTTool;
import com.rallerel.utime.utils.UTLog;

import java.util.HashMap;

public class UTConnectUsb extends UTConnectBase {

    /**
     * Action of the permission PendingIntent, and also the receiver's filter, so the permission
     * reply comes back to this class.
     */
    private final static String INNER_ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private final UsbManager mUsbManager;
    private final UTConnectUSBBroadcast mConnectUSBBroadcast;

    public UTConnectUsb(UTConfig.Camera.ConnectType connectType, Context context) {
        super(connectType, context);

        this.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.mConnectUSBBroadcast = new UTConnectUSBBroadcast();
        // Registered for the life of the instance and undone only in onDestroy.
        context.registerReceiver(mConnectUSBBroadcast, new IntentFilter(INNER_ACTION_USB_PERMISSION));
    }

    @Override
    public UTResult initialization() {
        // Devices found here are not opened directly but posted as CAMERA_USB_SCAN messages that
        // later reach handleMessageEvent. The result is success even when the list is empty.
        HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
        if (null != devices) {
            devices.values().forEach(device -> UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.CAMERA, UTMessageType.CAMERA_USB_SCAN, device));
        }
        return UTTool.createResultSuccess();
    }

    //USB设备接入
    @Override
    public UTResult handleSysBroadcast(Intent intent) {
        UTLog.i("handleSysBroadcast.usb.1.action=" + intent.getAction());
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            //查看连接设备情况，如果有设备连接，不响应USB连接事件
            if (!UTManageDevice.getInstance().getDeviceConnectMap().isEmpty()) {
                return UTTool.createResult(1000, "camera is connecting!", intent);
            }
            UTLog.i("handleSysBroadcast.usb.2.action=" + intent.getAction());
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (null != device) {
                UTLog.i("handleSysBroadcast.usb.3.action=" + intent.getAction() + " ,usbDevice=" + device.getVendorId());
                return processUsbSystemBroadcastAttached(device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (null != device) {
                // Disconnects with reason code 1002 using the id from getDeviceId.
                UTManageDevice.getInstance().disconnectDevice(getDeviceId(device), 1002);
            }
        }
        // An attach intent without a device extra, a handled detach and any other action all end
        // with this same code-1000 result.
        return UTTool.createResult(1000, "processUSBSystemBoardcast unknow comp info!", intent);
    }

    @Override
    public UTResult handleMessageEvent(UTNodeMsg msg) {
        UTLog.i("handleMessageEvent usb -> " + msg.getMsgType() + " msgData=" + msg.getMsgData());
        switch (msg.getMsgType()) {
            case CAMERA_USB_SCAN: {
                // Scan messages carry the UsbDevice itself, while permission messages carry the
                // reply Intent.
                return processUsbSystemBroadcastAttached((UsbDevice) msg.getMsgData());
            }
            case CAMERA_USB_REQUEST_PERMISSION: {
                return processMessageEventUsb(msg.getMsgData());
            }
            default: {
                return UTTool.createResult(1000, "eventAPPInterrupt unknow comp info!", msg);
            }
        }
    }

    /* USB Device  Add */
    private synchronized UTResult processUsbSystemBroadcastAttached(UsbDevice device) {
        // Synchronized, so calls from startup scans, attach broadcasts and the pool thread that
        // handles permission replies run one at a time.
        UTLog.i("processUsbSystemBroadcastAttached.1 -> " + device.getVendorId());
        // Unsupported vendors stop here with code 10000, before any permission prompt.
        if (!PtpConstants.isCompatibleVendor(device.getVendorId())) {
            return UTTool.createResult(10000, "processMessageEventUSB request fail!", device);
        }
        UTLog.i("processUsbSystemBroadcastAttached.2 -> " + device.getVendorId());
        if (!mUsbManager.hasPermission(device)) {
            UTLog.i("processUSBSystemBroadcast request usb device permission");
            // The request is asynchronous. The answer comes back as INNER_ACTION_USB_PERMISSION
            // and, if granted, re-enters this method through processMessageEventUsb.
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(INNER_ACTION_USB_PERMISSION), 0));
            return UTTool.createResult(10002, "USB Device No Permission", device);
        }
        UTLog.i("processUsbSystemBroadcastAttached.3 -> " + device.getVendorId());
        // Interfaces are tried in order. If an interface has several bulk endpoints in one
        // direction, the last one seen is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            try {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint epIn = null;
                UsbEndpoint epOut = null;
                for (int ep = 0; ep < usbInterface.getEndpointCount(); ep++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(ep);
                    if ((usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            epIn = usbEndpoint;
                        } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epOut = usbEndpoint;
                        }
                    }
                }
                // Interfaces lacking either bulk direction are skipped without opening the device.
                if (epIn != null && epOut != null) {
                    UTLog.i("processUsbSystemBroadcastAttached.4 -> " + device.getVendorId());
                    UsbDeviceConnection usbConnection = mUsbManager.openDevice(device);
                    // Passing true forces any kernel driver off the interface so it can be
                    // claimed.
                    boolean claimed = usbConnection.claimInterface(usbInterface, true);
                    if (claimed) {
                        UTNodeConnectUsb nodeConnectUsb = new UTNodeConnectUsb();
                        nodeConnectUsb.setDevice(device);
                        nodeConnectUsb.setDeviceConnection(usbConnection);
                        nodeConnectUsb.setDeviceBulkIn(epIn);
                        nodeConnectUsb.setDeviceBulkOut(epOut);
                        nodeConnectUsb.setConnectType(UTConfig.Camera.ConnectType.USB);
                        UTDeviceUsb deviceUsb = new UTDeviceUsb();
                        UTLog.i("processUsbSystemBroadcastAttached.5 -> " + device.getVendorId());
                        // The first claimed interface decides the outcome through UTDeviceUsb, and
                        // later interfaces are not tried.
                        return deviceUsb.createConnectDevice(nodeConnectUsb);
                    }
                }
            } catch (Exception e) {
                // An exception on one interface moves the loop on to the next.
                UTTool.createResult(10001, e.getMessage());
            }
        }
        // Reached when no interface qualified, including a device with zero interfaces, and still
        // reported as success.
        return UTTool.createResultSuccess();
    }

    private class UTConnectUSBBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Work moves to the shared pool so that onReceive returns at once and the device is
            // opened off the receiver's thread.
            if (intent.getAction().equals(INNER_ACTION_USB_PERMISSION)) {
                UTThread.UT_THREAD_POOL.execute(() -> {
                    try {
                        UTNodeMsg msg = new UTNodeMsg();
                        msg.setMsgType(UTMessageType.CAMERA_USB_REQUEST_PERMISSION);
                        msg.setMsgData(intent);
                        // Goes through handleMessageEvent so it takes the same path as any other
                        // CAMERA_USB_REQUEST_PERMISSION message.
                        handleMessageEvent(msg);
                    } catch (Exception ex) {
                        UTLog.e(ex);
                    }
                });
            }
        }
    }

    private UTResult processMessageEventUsb(Object msgData) {
        Intent intent = (Intent) msgData;
        UTLog.i("processUSBAPPBroadcast action=" + intent.getAction() + " intent=" + intent);
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        UTLog.i("onActionUsbPermission");
        // A missing granted extra counts as denied and yields code 10003.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            return processUsbSystemBroadcastAttached(device);
        } else {
            return UTTool.createResult(10003, "processMessageEventUSB request fail!", msgData);
        }
    }

    private String getDeviceId(UsbDevice device) {
        // Only the product id is used: product id 4660 gives DEVICE_USB_4660, and the vendor id
        // plays no part.
        return "DEVICE_USB_" + device.getProductId();
    }

    @Override
    public void onDestroy() {
        // Undoes the constructor's registration, so it should run once per instance.
        mContext.unregisterReceiver(mConnectUSBBroadcast);
    }

}
