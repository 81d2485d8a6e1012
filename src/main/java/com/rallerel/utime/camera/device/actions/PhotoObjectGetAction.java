/*
 * Downloads the bytes of one photo chosen by handle id and hands them off for upload through a
 * message event. The handle must already be in the device's file-handle map; if it is not, the
 * download fails at once. Over USB a GetObjectCommand fetches the bytes, and otherwise the Wi-Fi
 * session fetches them. On success the upload node gets the stored object info and the bytes and
 * is sent as UPLOAD_TO_ALBUM; in every other case UPLOAD_FAILED is sent with only the handle id.
 */
package com.rallerel.utime.camera.device.actions;

import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.device.UTDeviceBaseAction;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.UTDeviceWifi;
import com.rallerel.utime.camera.device.usb.commands.GetObjectCommand;
import com.rallerel.utime.camera.device.wifi.PtpWifiHandler;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoUpload;
import com.rallerel.utime.camera.node.UTNodeFileHandle;
import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTMessage;
import com.rallerel.utime.core.UTMessageType;
import com.rallerel.utime.core.UTResult;

public class PhotoObjectGetAction extends UTDeviceBaseAction {
    /**
     * The upload request; its handle id picks the object, and it is filled with info and bytes
     * before being sent.
     */
    private final UTNodeCameraPhotoUpload cameraPhotoUpload;

    public PhotoObjectGetAction(UTDeviceBase deviceBase, UTNodeCameraPhotoUpload cameraPhotoUpload) {
        super(deviceBase);
        this.cameraPhotoUpload = cameraPhotoUpload;
    }

    @Override
    public UTResult execute() {
        // The map entry is what supplies the object info that goes with the bytes.
        UTNodeFileHandle fileHandle = deviceBase.getFileHandleMap().get(cameraPhotoUpload.objectHandlerId);
        if (fileHandle != null) {
            try {
                byte[] objectInfo = null;
                // Any connect type other than USB is treated as Wi-Fi and cast to UTDeviceWifi.
                if (deviceBase.getConnectType() == UTConfig.Camera.ConnectType.USB) {
                    GetObjectCommand getObjectCommand = new GetObjectCommand((UTDeviceUsb) deviceBase, cameraPhotoUpload.objectHandlerId);
                    getObjectCommand.handleCommand();
                    if (getObjectCommand.handleSuccessful()) {
                        objectInfo = getObjectCommand.getObjectBytes();
                    }
                } else {
                    objectInfo = PtpWifiHandler.getObject(((UTDeviceWifi) deviceBase).getDeviceSessionId(), cameraPhotoUpload.objectHandlerId);
                }
                if (objectInfo != null) {
                    // The info is taken from the cached handle rather than from a new query.
                    cameraPhotoUpload.objectInfo = fileHandle.getObjectInfo();
                    cameraPhotoUpload.bytes = objectInfo;
                    UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.UPLOAD, UTMessageType.UPLOAD_TO_ALBUM, cameraPhotoUpload);
                } else {
                    UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.UPLOAD, UTMessageType.UPLOAD_FAILED, cameraPhotoUpload.objectHandlerId);
                }
            } catch (Exception e) {
                // Any exception during the fetch, including a failed cast, is reported as an
                // upload failure rather than thrown.
                UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.UPLOAD, UTMessageType.UPLOAD_FAILED, cameraPhotoUpload.objectHandlerId);
            }
        } else {
            UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.UPLOAD, UTMessageType.UPLOAD_FAILED, cameraPhotoUpload.objectHandlerId);
        }
        // The outcome is reported only through messages, so callers always get null.
        return null;
    }

    @Override
    protected UTResult executeUsb(UTDeviceUsb deviceUsb) {
        // Both transports are handled inside execute, so this returns null.
        return null;
    }

    @Override
    protected UTResult executeWifi(UTDeviceWifi deviceWifi) {
        return null;
    }
}
