/*
 * Keeps the registry of connected cameras keyed by device id and announces connects and
 * disconnects. registerDevice adds a device unless its id or serial number is already present,
 * then posts the connect to the UPLOAD channel and then the RN channel. disconnectDevice posts the
 * matching disconnect messages first, then shuts the device down, removes it and interrupts it.
 * getInstance returns null until initialization has run once.
 */
package com.rallerel.utime.camera;

import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.core.UTMessage;
import com.rallerel.utime.core.UTMessageType;
import com.rallerel.utime.utils.UTLog;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UTManageDevice {
    private static UTManageDevice mUTManageDevice = null;
    /**
     * Concurrent map, so other threads can look up and iterate entries without locking;
     * getDeviceConnectMap hands out this live map itself.
     */
    private final ConcurrentHashMap<String, UTDeviceBase> mDeviceConnectMap = new ConcurrentHashMap<>();

    private UTManageDevice() {}

    public static UTManageDevice getInstance() {
        return mUTManageDevice;
    }

    public static void initialization() {
        UTLog.i("UTManageDevice.initialization");

        if (mUTManageDevice == null) {
            mUTManageDevice = new UTManageDevice();
        }
    }

    public void registerDevice(UTDeviceBase device) {
        UTLog.i("UTManageDevice.registerDevice -> " + device.getDeviceId());

        boolean isRegister = true;
        String deviceId = device.getDeviceId();
        for (Map.Entry<String, UTDeviceBase> entry : mDeviceConnectMap.entrySet()) {
            // 已连接的设备不再重复注册
            if (entry.getKey().equals(deviceId) || entry.getValue().getDeviceInfo().mSerialNumber.equals(device.getDeviceInfo().mSerialNumber)) {
                isRegister = false;
                break;
            }
        }

        if (isRegister) {
            mDeviceConnectMap.put(deviceId, device);

            UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.UPLOAD, UTMessageType.UPLOAD_ON_CAMERA_CONNECTED, device);

            UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.RN, UTMessageType.RN_ON_CAMERA_CONNECTED, device);
        }
    }

    public synchronized void disconnectDevice(String deviceId, int disconnectReason) {
        UTLog.i("RN_ON_CAMERA_DISCONNECTED disconnectDevice " + deviceId + " ,reason = " + disconnectReason);

        UTDeviceBase device = getDevice(deviceId);
        if (device == null) {
            return;
        }

        // The disconnect messages go out before shutdown and removal.
        UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.UPLOAD, UTMessageType.UPLOAD_ON_CAMERA_DISCONNECTED, device);

        UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.RN, UTMessageType.RN_ON_CAMERA_DISCONNECTED, device);

        device.shutdown();

        // 从连接表中移除
        mDeviceConnectMap.remove(deviceId);
        device.interrupt();
    }

    public void disconnectAllDevice() {
        // Uses reason 1000 for every device; the weakly consistent key view of ConcurrentHashMap
        // lets disconnectDevice remove entries during this loop without a
        // ConcurrentModificationException.
        mDeviceConnectMap.keySet().forEach(deviceId -> disconnectDevice(deviceId, 1000));
    }

    public synchronized UTDeviceBase getDevice(String deviceId) {
        return mDeviceConnectMap.get(deviceId);
    }

    public UTDeviceBase getDefaultCamera() {
        // Picks the device with the smallest ConnectType value, so with values 1 and 2 the type 1
        // device wins; ties go to whichever min meets first, and an empty registry gives null.
        return mDeviceConnectMap.values().stream().min(Comparator.comparing(device -> device.getConnectType().value)).orElse(null);
    }

    public ConcurrentHashMap<String, UTDeviceBase> getDeviceConnectMap() {
        return mDeviceConnectMap;
    }
}
