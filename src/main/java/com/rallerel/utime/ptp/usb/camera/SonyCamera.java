/*
 * Sony USB camera with two modes, chosen from the device info: a remote mode when event 0xC201 is
 * listed, and a normal mode otherwise. In remote mode it polls events with the Sony action, skips
 * storage and handle listing, and fetches a new picture through a remote get-object action. In
 * normal mode it uses the base session steps and event polling.
 */
package com.rallerel.utime.ptp.usb.camera;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.action.sony.SonyEventCheckAction;
import com.rallerel.utime.ptp.action.sony.SonyOpenSessionAction;
import com.rallerel.utime.ptp.action.sony.SonyRemoteGetObjectAction;
import com.rallerel.utime.ptp.model.DeviceInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 *
 * 索尼
 *
 */
public class SonyCamera extends UsbCamera {
    /**
     * Decided once in onDeviceInfoGot; openSession, updateCameraSupportedOperation,
     * onSessionOpened and getEventCheckAction all branch on it.
     */
    private boolean isRemote = false;

    public SonyCamera(UsbConnection usbConnection) {
        super(usbConnection);
    }

    @Override
    public void onDeviceInfoGot(DeviceInfo deviceInfo) {
        // Set before the base call, so any step the base runs from there already sees the chosen
        // mode.
        isRemote = Arrays.stream(deviceInfo.mEventsSupported).anyMatch(v -> v == 0xC201);
        super.onDeviceInfoGot(deviceInfo);
    }

    @Override
    protected void updateCameraSupportedOperation(Set<Integer> supported) {
        // The base method is not called, so only the flags set here change; remote mode leaves the
        // storage and handle flags untouched.
        if (isRemote) {
            // Remote event polling needs all three of 0x9201, 0x9202 and 0x9209; for example, a
            // device listing only 0x9201 and 0x9202 gets eventCheck false.
            supportedOperation.eventCheck = supported.contains(0x9201) && supported.contains(0x9202) && supported.contains(0x9209);
        } else {
            supportedOperation.getStorageIds = supported.contains(0x1004);
            supportedOperation.getStorageInfo = supported.contains(0x1005);
            supportedOperation.getNumObjects = supported.contains(0x1006);
            supportedOperation.getObjectHandles = supported.contains(0x1007);
        }
        supportedOperation.getObjectInfo = supported.contains(0x1008);
        supportedOperation.getThumb = supported.contains(0x100A);
        supportedOperation.getObject = supported.contains(0x1009);
    }

    @Override
    public void openSession() {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "SonyCamera").put("isRemote", isRemote));
        // 1、设置操作模式
        actionQueue.add(new SonyOpenSessionAction(this));
    }

    @Override
    public void onSessionOpened() {
        if (isRemote) {
            // Remote mode reports empty handle lists with -1 and marks the camera connected
            // directly, skipping the base storage steps.
            super.onObjectHandlesGot(-1, new ArrayList<>(), new ArrayList<>());
            super.onCameraConnected();
        } else {
            super.onSessionOpened();
        }
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return isRemote ? new SonyEventCheckAction(this) : super.getEventCheckAction();
    }

    /**
     * 远程控制 新照片获取
     */
    public void onRemoteObjectAdded(int objectHandle) {
        // The object handle is not passed on; the action is built with the camera alone.
        actionQueue.add(new SonyRemoteGetObjectAction(this));
    }

    public boolean isRemote() {
        return isRemote;
    }
}
