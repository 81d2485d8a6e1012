/*
 * A camera subclass with two paths, chosen by whether device info advertises event 0xC201, which
 * is kept in isRemote. In remote mode, event checking depends on operations 0x9201, 0x9202 and
 * 0x9209, storage and handle listing are skipped by reporting an empty handle list and connecting
 * as soon as the session opens, and polling uses SonyEventCheckAction. Other cameras take their
 * storage and handle flags from standard operations and use the base event check. Added objects
 * are fetched through getObject, or through SonyRemoteGetObjectAction when onRemoteObjectAdded is
 * called.
 */
package com.kp.core.usb.camera;

import com.kp.core.action.EventCheckAction;
import com.kp.core.action.sony.SonyEventCheckAction;
import com.kp.core.action.sony.SonyOpenSessionAction;
import com.kp.core.action.sony.SonyRemoteGetObjectAction;
import com.kp.core.model.DeviceInfo;
import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;
import com.kp.core.util.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Sony Camera
 */

public class SonyCamera extends UsbCamera {
    private boolean isRemote = false;

    public SonyCamera(UsbConnection usbConnection, String albumId) {
        super(usbConnection, albumId);

    }

    @Override
    public void onDeviceInfoGot(DeviceInfo di) {
        // isRemote is set before delegating, so anything the base call triggers already sees the
        // mode.
        isRemote = Arrays.stream(di.mEventsSupported).anyMatch(event -> event == 0xC201);
        super.onDeviceInfoGot(di);
    }

    @Override
    public void updateCameraSupportedOperation(Set<Integer> operationsSupported) {
        // The base version is not called, so every flag comes from here. Remote mode leaves the
        // storage and handle flags untouched, and normal mode leaves eventCheck untouched; the
        // object, thumbnail and get-object flags are set in both modes.
        if (isRemote) {
            supportedOperation.eventCheck = operationsSupported.contains(0x9201) && operationsSupported.contains(0x9202) && operationsSupported.contains(0x9209);
        } else {
            supportedOperation.getStorageIds = operationsSupported.contains(0x1004);
            supportedOperation.getStorageInfo = operationsSupported.contains(0x1005);
            supportedOperation.getNumObjects = operationsSupported.contains(0x1006);
            supportedOperation.getObjectHandles = operationsSupported.contains(0x1007);
        }
        supportedOperation.getObjectInfo = operationsSupported.contains(0x1008);
        supportedOperation.getThumb = operationsSupported.contains(0x100A);
        supportedOperation.getObject = operationsSupported.contains(0x1009);
    }

    @Override
    public void openSession() {
        new SonyOpenSessionAction(this).execute();
    }


    @Override
    public void onSessionOpened() {
        super.onSessionOpened();
        if (isRemote) {
            // Reports storage -1 with empty lists and then connects immediately, skipping storage
            // and handle enumeration.
            super.onObjectHandlesGot(-1, new ArrayList<>(), new ArrayList<>(), true);
            super.onCameraConnected();
        }
    }

    @Override
    public void onStorageGot(int[] storageIds) {
        super.onStorageGot(storageIds);
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return isRemote ? new SonyEventCheckAction(this) : super.getEventCheckAction();
    }

    @Override
    public void onObjectAdded(int objectHandle) {
        // The reported handle is ignored, and the object is always fetched with the fixed value
        // 0xFFFFC001.
        getObject(0xFFFFC001);
    }

    public void onRemoteObjectAdded(int objectHandle) {
        LogHelper.i("onRemoteObjectAdded 获取新照片 " + objectHandle);
        // The handle is only logged; the queued action fetches the object itself.
        actionQueue.add(new SonyRemoteGetObjectAction(this));
    }

    public boolean isRemote() {
        return isRemote;
    }
}
