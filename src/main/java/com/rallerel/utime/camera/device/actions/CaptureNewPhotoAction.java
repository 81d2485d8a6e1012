/*
 * Picks up a photo the camera has just taken, saves a preview of it to a local file, records its
 * handle in the device's file-handle map and posts an RN_ON_PHOTO_CAPTURE message carrying the
 * file path. Over USB, one vendor-specific event check yields at most one new object handle, which
 * is then fetched as object info plus a thumbnail bitmap. Over Wi-Fi it instead polls each
 * storage's handle list and treats any handle missing from the file-handle map as new. When no
 * thumbnail comes back, it falls back to the full object. Both paths share createFileHandle and
 * sendThumbInfoToRn, and both report success whatever happened.
 */
package com.rallerel.utime.camera.device.actions;

import com.rallerel.utime.UTAppInfoModule;
import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.device.UTDeviceBaseAction;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.UTDeviceWifi;
import com.rallerel.utime.camera.device.usb.commands.GetObjectInfoCommand;
import com.rallerel.utime.camera.device.usb.commands.GetThumbCommand;
import com.rallerel.utime.camera.device.usb.commands.eos.EosEventCheckCommand;
import com.rallerel.utime.camera.device.usb.commands.nikon.NikonEventCheckCommand;
import com.rallerel.utime.camera.device.wifi.PtpWifiHandler;
import com.rallerel.utime.camera.node.UTNodeFileHandle;
import com.rallerel.utime.camera.node.UTObjectInfo;
import com.rallerel.utime.camera.node.UTPhotoThumb;
import com.rallerel.utime.core.UTMessage;
import com.rallerel.utime.core.UTMessageType;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTTool;
import com.rallerel.utime.utils.UTLog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class CaptureNewPhotoAction extends UTDeviceBaseAction {

    public CaptureNewPhotoAction(UTDeviceBase deviceBase) {
        super(deviceBase);
    }

    @Override
    public UTResult executeUsb(UTDeviceUsb deviceUsb) {
        // Zero means no new object; it stays zero for any vendor other than the two cases below
        // and whenever the event check fails.
        int handle = 0;
        // 1200: Nikon, 1193: Canon EOS
        switch (deviceUsb.getDeviceVendor()) {
            case 1200 -> {
                NikonEventCheckCommand nikonEventCheckCommand = new NikonEventCheckCommand(deviceUsb);
                nikonEventCheckCommand.handleCommand();
                if (nikonEventCheckCommand.handleSuccessful()) {
                    // The event check is the only step that supplies the handle of the newly
                    // captured object; everything after it keys off this value.
                    handle = nikonEventCheckCommand.getObjectHandleId();
                }
            }
            case 1193 -> {
                EosEventCheckCommand eosEventCheckCommand = new EosEventCheckCommand(deviceUsb);
                eosEventCheckCommand.handleCommand();
                if (eosEventCheckCommand.handleSuccessful()) {
                    handle = eosEventCheckCommand.getObjectHandleId();
                }
            }
        }
        // Object info and thumbnail must both succeed before the handle is recorded, so a failed
        // fetch leaves the map untouched and sends nothing.
        if (handle != 0) {
            GetObjectInfoCommand objectInfoCommand = new GetObjectInfoCommand(deviceUsb, handle);
            objectInfoCommand.handleCommand();
            if (objectInfoCommand.handleSuccessful()) {
                GetThumbCommand thumbCommand = new GetThumbCommand((UTDeviceUsb) deviceBase, handle);
                thumbCommand.handleCommand();
                if (thumbCommand.handleSuccessful()) {
                    UTObjectInfo objectInfo = objectInfoCommand.getObjectInfo();
                    UTNodeFileHandle nodeFileHandle = createFileHandle(handle, objectInfo);
                    // Registering the handle here puts it among the file handles that
                    // PhotoImportAction later selects from.
                    deviceUsb.getFileHandleMap().put(handle, nodeFileHandle);
                    // The bitmap is written under the current user code with the camera's file
                    // name, and the message goes out only when the write yields a file.
                    UTTool.writeBitmap2File(UTAppInfoModule.getInstance().getUserCode(), thumbCommand.getThumbBitmap(), objectInfo.mFilename)
                            .ifPresent(file -> sendThumbInfoToRn(file.getPath(), nodeFileHandle));
                }
            }
        }
        // Success is returned even when no handle was found or a command failed, so callers cannot
        // tell a capture from a no-op.
        return UTTool.createResultSuccess();
    }

    @Override
    protected UTResult executeWifi(UTDeviceWifi deviceWifi) {
        // Storages are polled one after another, each after a five-second pause, so with two
        // storages the call blocks for at least ten seconds.
        deviceWifi.getStorageMap().keySet().forEach((storageId) -> {
            // An exception here, including an interrupt during the sleep, skips only the rest of
            // this storage.
            try {
                TimeUnit.SECONDS.sleep(5);
                UTLog.i("CaptureNewPhotoAction.executeWifi.getObjectHandles1 --------------> storageId = " + storageId);
                // Only handles of format 0x3801 are listed here, unlike the 0x3001 listing used at
                // connect time in GetDeviceInfoAction.
                int[] objectHandles = PtpWifiHandler.getObjectHandles(deviceWifi.getDeviceSessionId(), storageId, (short) 0x3801);
                if (objectHandles != null) {
                    UTLog.i("CaptureNewPhotoAction.executeWifi.getObjectHandles2 --------------> storageId = " + storageId + " ,objects= " + Arrays.toString(objectHandles));
                    // Handles already in the file-handle map are skipped, which is how new
                    // captures are told apart from photos seen before; a handle enters the map
                    // only after its bytes are read, so one that returned neither thumbnail nor
                    // object is tried again on the next call.
                    Arrays.stream(objectHandles)
                            .filter((oHandle) -> !deviceWifi.getFileHandleMap().containsKey(oHandle))
                            .forEach((handle) -> {
                                // Failures are caught per handle, so one bad object does not stop
                                // the rest of the list.
                                try {
                                    UTLog.i("CaptureNewPhotoAction.executeWifi.getObjectHandles3 --------------> handlerId = " + handle);
                                    UTObjectInfo objectInfo = PtpWifiHandler.getObjectInfo(deviceWifi.getDeviceSessionId(), handle);
                                    byte[] object = PtpWifiHandler.getThumb(deviceWifi.getDeviceSessionId(), handle);
                                    // A null thumbnail falls back to downloading the full object,
                                    // whose bytes are then written as the preview file.
                                    if (object == null) {
                                        object = PtpWifiHandler.getObject(deviceWifi.getDeviceSessionId(), handle);
                                    }
                                    if (object != null) {
                                        UTNodeFileHandle nodeFileHandle = createFileHandle(handle, objectInfo);
                                        deviceWifi.getFileHandleMap().put(handle, nodeFileHandle);
                                        UTTool.writeBytes2File(UTAppInfoModule.getInstance().getUserCode(), object, objectInfo.mFilename)
                                                .ifPresent(file -> sendThumbInfoToRn(file.getPath(), nodeFileHandle));
                                    }
                                } catch (Exception ignored) {
                                }
                            });
                }
            } catch (Exception ignored) {
            }
        });
        return UTTool.createResultSuccess();
    }


    private UTNodeFileHandle createFileHandle(int handle, UTObjectInfo objectInfo) {
        UTNodeFileHandle nodeFileHandle = new UTNodeFileHandle();
        nodeFileHandle.setHandleId(handle);
        nodeFileHandle.setObjectInfo(objectInfo);
        return nodeFileHandle;
    }

    /**
     * Reads the serial number from the stored device info, so GetDeviceInfoAction must have set
     * that info before a capture is reported.
     */
    private void sendThumbInfoToRn(String filePath, UTNodeFileHandle nodeFileHandle) {
        UTPhotoThumb photoThumb = new UTPhotoThumb();
        photoThumb.deviceId = deviceBase.getDeviceId();
        photoThumb.deviceSerial = deviceBase.getDeviceInfo().mSerialNumber;
        photoThumb.handlerId = nodeFileHandle.getHandleId();
        photoThumb.photoName = nodeFileHandle.getObjectInfo().mFilename;
        photoThumb.photoUrl = filePath;
        UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.RN, UTMessageType.RN_ON_PHOTO_CAPTURE, photoThumb);
    }
}
