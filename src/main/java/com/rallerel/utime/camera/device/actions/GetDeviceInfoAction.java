/*
 * Runs the connect-time handshake with a camera: it reads device info, opens a session, lists
 * storages and builds, for each storage, a map from object handle to file name. Each failing step
 * returns its own code, so the caller can tell which step stopped the handshake. PhotoImportAction
 * falls back to the storage map filled here for its storage and album ids. The device info stored
 * here supplies the serial number in capture and import messages. Over USB each step is a command
 * object checked with handleSuccessful; over Wi-Fi the same steps are calls on PtpWifiHandler
 * inside one try block.
 */
package com.rallerel.utime.camera.device.actions;

import android.util.Log;

import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.device.UTDeviceBaseAction;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.UTDeviceWifi;
import com.rallerel.utime.camera.device.usb.commands.GetDeviceInfoCommand;
import com.rallerel.utime.camera.device.usb.commands.GetObjectHandlesCommand;
import com.rallerel.utime.camera.device.usb.commands.GetObjectInfoCommand;
import com.rallerel.utime.camera.device.usb.commands.GetStorageIdsCommand;
import com.rallerel.utime.camera.device.usb.commands.GetStorageInfoCommand;
import com.rallerel.utime.camera.device.usb.commands.OpenSessionCommand;
import com.rallerel.utime.camera.device.usb.commands.eos.EosSetExtendedEventInfoCommand;
import com.rallerel.utime.camera.device.usb.commands.eos.EosSetPcModeCommand;
import com.rallerel.utime.camera.device.wifi.PtpWifiHandler;
import com.rallerel.utime.camera.node.UTDeviceInfo;
import com.rallerel.utime.camera.node.UTObjectInfo;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTTool;
import com.rallerel.utime.utils.UTLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GetDeviceInfoAction extends UTDeviceBaseAction {

    public GetDeviceInfoAction(UTDeviceBase deviceBase) {
        super(deviceBase);
    }

    @Override
    public UTResult executeUsb(UTDeviceUsb deviceUsb) {
        // Device info is stored before the session opens, so it stays available even if a later
        // step fails.
        GetDeviceInfoCommand deviceInfoCommand = new GetDeviceInfoCommand(deviceUsb);
        deviceInfoCommand.handleCommand();
        if (!deviceInfoCommand.handleSuccessful()) {
            return UTTool.createResult(10005, deviceInfoCommand.getResponseStr());
        } else {
            deviceUsb.setDeviceInfo(deviceInfoCommand.getDeviceInfo());
        }
        OpenSessionCommand sessionCommand = new OpenSessionCommand(deviceUsb);
        sessionCommand.handleCommand();
        if (!sessionCommand.handleSuccessful()) {
            return UTTool.createResult(10007, sessionCommand.getResponseStr());
        }
        // 1193: Canon EOS
        if (deviceUsb.getDeviceVendor() == 1193) {
            EosSetPcModeCommand eosSetPcModeCommand = new EosSetPcModeCommand(deviceUsb);
            eosSetPcModeCommand.handleCommand();
            if (!eosSetPcModeCommand.handleSuccessful()) {
                return UTTool.createResult(10008, eosSetPcModeCommand.getResponseStr());
            }
            EosSetExtendedEventInfoCommand eosInfoCommand = new EosSetExtendedEventInfoCommand(deviceUsb);
            eosInfoCommand.handleCommand();
            if (!eosInfoCommand.handleSuccessful()) {
                return UTTool.createResult(10009, eosInfoCommand.getResponseStr());
            }
        }
        GetStorageIdsCommand getStorageIdsCommand = new GetStorageIdsCommand(deviceUsb);
        getStorageIdsCommand.handleCommand();
        if (!getStorageIdsCommand.handleSuccessful()) {
            return UTTool.createResult(10010, getStorageIdsCommand.getResponseStr());
        }
        // A storage gets a map entry only if its info query succeeds, so the map holds the usable
        // storages rather than every reported id.
        for (int storageId : getStorageIdsCommand.getStorageIds()) {
            GetStorageInfoCommand storageInfoCommand = new GetStorageInfoCommand(deviceUsb, storageId);
            storageInfoCommand.handleCommand();
            if (storageInfoCommand.handleSuccessful()) {
                deviceUsb.getStorageMap().put(storageId, new HashMap<>(8));
            }
        }
        // With no usable storage the handshake fails with 10011 even though the session is already
        // open.
        if (deviceUsb.getStorageMap().isEmpty()) {
            return UTTool.createResult(10011, String.valueOf(0));
        }
        // Listing failures are tolerated: a storage whose handle list fails keeps an empty map,
        // and an object whose info fails is simply left out.
        for (Integer storageId : deviceUsb.getStorageMap().keySet()) {
            GetObjectHandlesCommand objectHandlesCommand = new GetObjectHandlesCommand(deviceUsb, storageId, 0x3001);
            objectHandlesCommand.handleCommand();
            if (objectHandlesCommand.handleSuccessful()) {
                // The key is always present because the loop walks the map's own keys, so
                // getOrDefault returns the stored map and the writes below land in it.
                Map<Integer, String> fileMap = deviceUsb.getStorageMap().getOrDefault(storageId, new HashMap<>());
                for (int objectHandle : objectHandlesCommand.getObjectHandles()) {
                    GetObjectInfoCommand getObjectInfoCommand = new GetObjectInfoCommand(deviceUsb, objectHandle);
                    getObjectInfoCommand.handleCommand();
                    if (getObjectInfoCommand.handleSuccessful()) {
                        fileMap.put(objectHandle, getObjectInfoCommand.getObjectInfo().mFilename);
                    }
                }
            }
        }
        return UTTool.createResultSuccess();
    }

    @Override
    protected UTResult executeWifi(UTDeviceWifi deviceWifi) {
        // Any exception in this block, including one from a null object info, ends in 10005 with a
        // generic message.
        try {
            UTDeviceInfo deviceInfo = PtpWifiHandler.getDeviceInfo(deviceWifi.getDeviceHandleId());
            if (deviceInfo == null) {
                return UTTool.createResult(10005, "WIFI GET DEVICE FAIL");
            }
            deviceWifi.setDeviceInfo(deviceInfo);
            // The session id, not the handle id, is used for every later Wi-Fi call and is stored
            // for the capture and import actions.
            long sessionId = PtpWifiHandler.openSession(deviceWifi.getDeviceHandleId());
            deviceWifi.setDeviceSessionId(sessionId);
            int[] storageIds = PtpWifiHandler.getStorageIds(sessionId);
            UTLog.i("PtpWifiAction sessionId->" + sessionId + " connectNewCamera.storageIds -> " + Arrays.toString(storageIds));
            // A null or empty storage list ends in 10011; unlike USB, storages are not checked one
            // by one, so every reported id gets a map entry.
            if (storageIds != null && storageIds.length >= 1) {
                for (int storageId : storageIds) {
                    // The entry is created before handles are listed, so a storage whose handle
                    // list is null keeps an empty map.
                    deviceWifi.getStorageMap().put(storageId, new HashMap<>());
                    int[] objectHandles = PtpWifiHandler.getObjectHandles(sessionId, storageId, (short) 0x3001);
                    if (objectHandles != null) {
                        Log.i("PtpWifiAction", "connectNewCamera.objectHandles -> " + Arrays.toString(objectHandles));
                        Map<Integer, String> fileMap = deviceWifi.getStorageMap().getOrDefault(storageId, new HashMap<>());
                        for (int objectHandle : objectHandles) {
                            UTObjectInfo objectInfo = PtpWifiHandler.getObjectInfo(sessionId, objectHandle);
                            fileMap.put(objectHandle, objectInfo.mFilename);
                        }
                    }
                }
                // Success carries this action as its payload, unlike the USB path.
                return UTTool.createResultSuccess(this);
            }
            return UTTool.createResult(10011, "WIFI Connect not storage");
        } catch (Exception e) {
            return UTTool.createResult(10005, "WIFI get device info error");
        }
    }


}
