/*
 * Builds the device's map of importable photo handles over USB or Wi-Fi. For each storage id it
 * asks for object handles of format 0x3801 and then of each extra format, and puts an empty
 * UTNodeFileHandle into the shared file-handle map for each handle. It then reads object info for
 * every handle in that map and fills in the handle's id, format, storage, album, info and capture
 * time. Handles whose info cannot be read are removed. Both paths return a success result whatever
 * the individual commands reported.
 */
package com.rallerel.utime.camera.device.actions;

import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.device.UTDeviceBaseAction;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.UTDeviceWifi;
import com.rallerel.utime.camera.device.usb.commands.GetObjectHandlesCommand;
import com.rallerel.utime.camera.device.usb.commands.GetObjectInfoCommand;
import com.rallerel.utime.camera.device.wifi.PtpWifiHandler;
import com.rallerel.utime.camera.node.UTNodeFileHandle;
import com.rallerel.utime.camera.node.UTObjectInfo;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoImportGetAction extends UTDeviceBaseAction {
    /**
     * A single shared parser for capture dates; only the part before the first '.' is given to it,
     * so the text must be eight digits, a literal T, then six digits.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.CHINA);
    /**
     * Object formats queried after 0x3801; it is null only when a caller passes an explicit null
     * array, and each value is passed unchanged over USB but cast to short over Wi-Fi.
     */
    private final int[] extraObjectFormat;

    public PhotoImportGetAction(UTDeviceBase deviceBase, int... extraObjectFormat) {
        super(deviceBase);
        this.extraObjectFormat = extraObjectFormat;
    }

    @Override
    protected UTResult executeUsb(UTDeviceUsb deviceUsb) {
        // The map is not cleared here, so entries left from earlier runs stay and also get their
        // info fetched in the second pass; a handle that appears under several formats or storages
        // keeps a single entry.
        deviceUsb.getStorageMap().keySet().forEach(storageId -> {
            // 0x3801, the PTP EXIF/JPEG object format
            GetObjectHandlesCommand getObjectHandleCommand =
                    new GetObjectHandlesCommand(deviceUsb, storageId, 0x3801);
            getObjectHandleCommand.handleCommand();
            // A failed handle query just skips that format for this storage; the remaining formats
            // and storages are still queried.
            if (getObjectHandleCommand.handleSuccessful()) {
                for (int handleId : getObjectHandleCommand.getObjectHandles()) {
                    deviceUsb.getFileHandleMap().put(handleId, new UTNodeFileHandle());
                }
            }
            if (extraObjectFormat != null) {
                for (int objectFormat : extraObjectFormat) {
                    getObjectHandleCommand = new GetObjectHandlesCommand(deviceUsb, storageId, objectFormat);
                    getObjectHandleCommand.handleCommand();
                    if (getObjectHandleCommand.handleSuccessful()) {
                        for (int handleId : getObjectHandleCommand.getObjectHandles()) {
                            deviceUsb.getFileHandleMap().put(handleId, new UTNodeFileHandle());
                        }
                    }
                }
            }
        });
        // Second pass, run only after every storage and format has been listed, so each handle is
        // asked for its info once.
        deviceUsb.getFileHandleMap().keySet().forEach(handleId -> {
            GetObjectInfoCommand getObjectInfoCommand = new GetObjectInfoCommand(deviceUsb, handleId);
            getObjectInfoCommand.handleCommand();
            if (getObjectInfoCommand.handleSuccessful()) {
                UTObjectInfo objectInfo = getObjectInfoCommand.getObjectInfo();
                UTNodeFileHandle fileHandle = deviceUsb.getFileHandleMap().get(handleId);
                if (fileHandle != null) {
                    fileHandle.setHandleId(handleId);
                    // The format comes from the info's thumbnail format field, not its object
                    // format.
                    fileHandle.setFormat(objectInfo.mThumbFormat);
                    fileHandle.setStorageId(objectInfo.mStorageID);
                    fileHandle.setAlbumId(objectInfo.mParentObject);
                    fileHandle.setObjectInfo(objectInfo);
                    try {
                        // A value such as eight digits, T, six digits, a dot and a fraction keeps
                        // only the text before the dot; if it does not parse, the capture date is
                        // left unset but the handle is kept.
                        Date date = DATE_FORMAT.parse(objectInfo.mCaptureDate.split("\\.")[0]);
                        if (date != null) {
                            fileHandle.setCaptureDate(date.getTime());
                        }
                    } catch (ParseException e) {

                    }
                    deviceUsb.getFileHandleMap().put(handleId, fileHandle);
                }
            } else {
                // A handle whose info query fails is dropped, so later stages never see an entry
                // without object info.
                deviceUsb.getFileHandleMap().remove(handleId);
            }
        });
        // Success is returned even when every query failed; callers learn what was found only from
        // the file-handle map.
        return UTTool.createResultSuccess();
    }

    @Override
    protected UTResult executeWifi(UTDeviceWifi deviceWifi) {
        // Any exception while listing a storage skips the rest of that storage's work, including
        // the info pass, and moves on to the next storage id.
        deviceWifi.getStorageMap().keySet().forEach(id -> {
            try {
                // 0x3801, the PTP EXIF/JPEG object format
                int[] all = PtpWifiHandler.getObjectHandles(deviceWifi.getDeviceSessionId(), id, (short) 0x3801);
                if (all != null) {
                    for (int handleId : all) {
                        deviceWifi.getFileHandleMap().put(handleId, new UTNodeFileHandle());
                    }
                }
                if (extraObjectFormat != null) {
                    for (int objectFormat : extraObjectFormat) {
                        // The cast keeps only the low 16 bits of each extra format.
                        all = PtpWifiHandler.getObjectHandles(deviceWifi.getDeviceSessionId(), id, (short) objectFormat);
                        if (all != null) {
                            for (int handleId : all) {
                                deviceWifi.getFileHandleMap().put(handleId, new UTNodeFileHandle());
                            }
                        }
                    }
                }
                // This pass runs inside the per-storage loop, so on each storage pass every entry
                // in the map, including those added for earlier storages, has its info fetched
                // again.
                deviceWifi.getFileHandleMap().keySet().forEach(handleId -> {
                    try {
                        UTObjectInfo objectInfo = PtpWifiHandler.getObjectInfo(deviceWifi.getDeviceSessionId(), handleId);
                        if (objectInfo != null) {
                            UTNodeFileHandle fileHandle = deviceWifi.getFileHandleMap().get(handleId);
                            if (fileHandle != null) {
                                fileHandle.setHandleId(handleId);
                                fileHandle.setFormat(objectInfo.mThumbFormat);
                                fileHandle.setStorageId(objectInfo.mStorageID);
                                fileHandle.setAlbumId(objectInfo.mParentObject);
                                fileHandle.setObjectInfo(objectInfo);
                                try {
                                    Date date = DATE_FORMAT.parse(objectInfo.mCaptureDate.split("\\.")[0]);
                                    if (date != null) {
                                        fileHandle.setCaptureDate(date.getTime());
                                    }
                                } catch (ParseException e) {

                                }
                                deviceWifi.getFileHandleMap().put(handleId, fileHandle);
                            }
                        } else {
                            // A null info result and an exception both remove the handle, the same
                            // as a failed USB info command.
                            deviceWifi.getFileHandleMap().remove(handleId);
                        }
                    } catch (Exception e) {
                        deviceWifi.getFileHandleMap().remove(handleId);
                    }
                });
            } catch (Exception e) {

            }
        });
        // As on USB, the result is always success.
        return UTTool.createResultSuccess();
    }
}
