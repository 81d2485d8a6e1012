/*
 * Imports previews of photos already known on a connected camera. It selects file handles by
 * storage, album and capture time, groups them by the first eight characters of the capture date
 * string, and sends one RN_ON_PHOTO_IMPORT message per group. Storage and album filters come from
 * comma-separated strings on the import request and fall back to everything recorded in the
 * device's storage map. Here execute is overridden and picks USB or Wi-Fi per handle inside
 * getPhotoObject, so executeUsb and executeWifi do no work.
 */
package com.rallerel.utime.camera.device.actions;

import com.rallerel.utime.UTAppInfoModule;
import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.device.UTDeviceBaseAction;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.UTDeviceWifi;
import com.rallerel.utime.camera.device.usb.commands.GetThumbCommand;
import com.rallerel.utime.camera.device.wifi.PtpWifiHandler;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoImport;
import com.rallerel.utime.camera.node.UTNodeFileHandle;
import com.rallerel.utime.camera.node.UTPhotoImport;
import com.rallerel.utime.camera.node.UTPhotoThumb;
import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTMessage;
import com.rallerel.utime.core.UTMessageType;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTTool;
import com.rallerel.utime.utils.UTLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class PhotoImportAction extends UTDeviceBaseAction {

    /**
     * Import request supplying the comma-separated storageIds and albumIds filters and the
     * beginTime/endTime window.
     */
    private final UTNodeCameraPhotoImport cameraPhotoImport;

    public PhotoImportAction(UTDeviceBase deviceBase, UTNodeCameraPhotoImport cameraPhotoImport) {
        super(deviceBase);
        this.cameraPhotoImport = cameraPhotoImport;
    }

    @Override
    public UTResult execute() {
        List<Integer> storageIds = getStorageIds();
        List<Integer> albumIds = getAlbumIds();
        // Storage and album must both match, and the capture time must be strictly after
        // beginTime; an endTime of zero or less means no upper bound, so beginTime 100 with
        // endTime 0 keeps every handle captured after 100. The grouping key is the first eight
        // characters of mCaptureDate, and substring throws if that string is shorter.
        deviceBase.getFileHandleMap().values().stream()
                .filter((handle -> storageIds.contains(handle.getStorageId())))
                .filter((handle -> albumIds.contains(handle.getAlbumId())))
                .filter((handle -> handle.getCaptureDate() > cameraPhotoImport.beginTime))
                .filter((handle -> cameraPhotoImport.endTime <= 0 || handle.getCaptureDate() < cameraPhotoImport.endTime))
                .collect(Collectors.groupingBy((handle -> handle.getObjectInfo().mCaptureDate.substring(0, 8))))
                .forEach((this::getPhotoObject));
        return UTTool.createResultSuccess();
    }

    private List<Integer> getStorageIds() {
        List<Integer> storageIds = new ArrayList<>();
        // A null or blank string means no filter; otherwise every comma-separated entry must parse
        // as an integer, and entries are not trimmed, so "1, 2" throws on " 2".
        if (cameraPhotoImport.storageIds != null && !"".equals(cameraPhotoImport.storageIds.trim())) {
            storageIds = Arrays.stream(cameraPhotoImport.storageIds.split(",")).map(Integer::parseInt).collect(Collectors.toList());
        }
        // An empty parsed list, as from a string of only commas, falls back to every storage in
        // the storage map.
        return storageIds.isEmpty() ? new ArrayList<>(deviceBase.getStorageMap().keySet()) : storageIds;
    }

    private List<Integer> getAlbumIds() {
        List<Integer> albumIds = new ArrayList<>();
        if (cameraPhotoImport.albumIds != null && !"".equals(cameraPhotoImport.albumIds.trim())) {
            albumIds = Arrays.stream(cameraPhotoImport.albumIds.split(",")).map(Integer::parseInt).collect(Collectors.toList());
        }
        // The fallback gathers the keys of every storage's inner map; GetDeviceInfoAction fills
        // those with object handles, so the album list then holds every handle found at connect
        // time.
        if (albumIds.isEmpty()) {
            for (Map<Integer, String> value : deviceBase.getStorageMap().values()) {
                albumIds.addAll(value.keySet());
            }
        }
        return albumIds;
    }

    /**
     * Builds one import message for a group; each handle's preview is fetched and saved on its
     * own, and only saved ones are added.
     */
    private void getPhotoObject(String captureDate, List<UTNodeFileHandle> handleList) {
        UTPhotoImport utPhotoImport = new UTPhotoImport();
        utPhotoImport.captureDate = captureDate;
        handleList.forEach((handle) -> {
            // AtomicReference serves as a holder the ifPresent lambdas can set, since a plain
            // local cannot be reassigned inside a lambda.
            AtomicReference<String> photoUrl = new AtomicReference<>(null);
            if (this.deviceBase.getConnectType() == UTConfig.Camera.ConnectType.USB) {
                GetThumbCommand getThumbCommand = new GetThumbCommand((UTDeviceUsb) this.deviceBase, handle.getHandleId());
                getThumbCommand.handleCommand();
                if (getThumbCommand.handleSuccessful()) {
                    UTTool.writeBitmap2File(UTAppInfoModule.getInstance().getUserCode(), getThumbCommand.getThumbBitmap(), handle.getObjectInfo().mFilename)
                            .ifPresent((file) -> photoUrl.set(file.getPath()));
                }
            } else {
                try {
                    UTDeviceWifi deviceWifi = (UTDeviceWifi) this.deviceBase;
                    // As in the capture path, a missing thumbnail falls back to the full object,
                    // and exceptions are swallowed so the rest of the group still runs.
                    byte[] object = PtpWifiHandler.getThumb(deviceWifi.getDeviceSessionId(), handle.getHandleId());
                    if (object == null) {
                        object = PtpWifiHandler.getObject(deviceWifi.getDeviceSessionId(), handle.getHandleId());
                    }
                    if (object != null) {
                        UTTool.writeBytes2File(UTAppInfoModule.getInstance().getUserCode(), object, handle.getObjectInfo().mFilename)
                                .ifPresent((file) -> photoUrl.set(file.getPath()));
                    }
                } catch (Exception ignored) {
                }
            }
            UTLog.i("PhotoImportAction." + this.deviceBase.getConnectType() + " -> handlerId=" + handle.getHandleId() + " | " + photoUrl);
            // A handle whose preview could not be saved is silently left out of the message.
            if (photoUrl.get() != null) {
                UTPhotoThumb photoThumb = new UTPhotoThumb();
                photoThumb.deviceId = this.deviceBase.getDeviceId();
                photoThumb.deviceSerial = this.deviceBase.getDeviceInfo().mSerialNumber;
                photoThumb.handlerId = handle.getHandleId();
                photoThumb.photoName = handle.getObjectInfo().mFilename;
                photoThumb.photoUrl = photoUrl.get();
                utPhotoImport.syncPhotoList.add(photoThumb);
            }
        });
        // A group with no saved previews sends no message at all.
        if (!utPhotoImport.syncPhotoList.isEmpty()) {
            UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.RN, UTMessageType.RN_ON_PHOTO_IMPORT, utPhotoImport);
        }
    }

    @Override
    protected UTResult executeUsb(UTDeviceUsb deviceUsb) {
        return null;
    }

    @Override
    protected UTResult executeWifi(UTDeviceWifi deviceWifi) {
        return null;
    }
}
