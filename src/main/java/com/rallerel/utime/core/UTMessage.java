/*
 * Routes internal events between the camera, upload and RN modules. sendMessageEvent wraps a type
 * and payload in a UTNodeMsg, tags it with a MessageWhat and posts it to a handler on the looper
 * of the thread that called initialization. Each handler maps the tag back and calls the matching
 * handle method. That method passes the real work to UTThread.UT_THREAD_POOL. Tasks can send
 * messages back in turn, as a failed photo fetch does on the upload channel.
 */
package com.rallerel.utime.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.rallerel.utime.camera.UTCameraModule;
import com.rallerel.utime.camera.UTManageDevice;
import com.rallerel.utime.camera.UtPhotoUploadManager;
import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoImport;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoUpload;
import com.rallerel.utime.camera.node.UTNodeMsg;
import com.rallerel.utime.core.connect.UTConnectBase;
import com.rallerel.utime.core.connect.UTManageConnect;
import com.rallerel.utime.utils.UTLog;

import java.util.Arrays;

public class UTMessage {

    private static UTMessage mUTMessage;
    /**
     * All four handlers share one looper, and so one queue. Each dispatches on msg.what, so which
     * handler receives a message does not change how it is handled.
     */
    private final Handler mAppMessageEventHandler = new UTMessageHandler(Looper.myLooper());
    private final Handler mUploadMessageEventHandler = new UTMessageHandler(Looper.myLooper());
    private final Handler mCameraMessageEventHandler = new UTMessageHandler(Looper.myLooper());
    private final Handler mRnMessageEventHandler = new UTMessageHandler(Looper.myLooper());

    private UTMessage() {
    }

    /**
     * Must run on a thread with a Looper, because the field initializers bind the handlers to
     * Looper.myLooper() during construction; getInstance returns null before this runs.
     */
    public static void initialization() {
        UTLog.i("UTMessage.initialization");
        if (mUTMessage == null) {
            mUTMessage = new UTMessage();
        }
    }

    public static UTMessage getInstance() {
        return mUTMessage;
    }

    /**
     * Only logs the message, on a pool thread.
     */
    private synchronized void handleSysMessage(UTNodeMsg msg) {
        UTThread.UT_THREAD_POOL.execute(() -> UTLog.i("handleSysMessage -> " + msg));
    }

    /**
     * synchronized covers only submitting the task; the switch runs later on a pool thread, so the
     * lock does not order or serialize the upload work itself.
     */
    private synchronized void handleUploadMessage(UTNodeMsg msg) {
        UTThread.UT_THREAD_POOL.execute(() -> {
            UtPhotoUploadManager utPhotoUploadManager = UtPhotoUploadManager.getInstance();
            if (utPhotoUploadManager == null) return;

            // A type with no case here is dropped silently.
            switch (msg.getMsgType()) {
                case UPLOAD_ON_CAMERA_CONNECTED -> {
                    UTDeviceBase device = (UTDeviceBase) msg.getMsgData();
                    utPhotoUploadManager.onCameraConnected(device);
                }
                case UPLOAD_ON_CAMERA_DISCONNECTED -> {
                    UTDeviceBase device = (UTDeviceBase) msg.getMsgData();
                    utPhotoUploadManager.onCameraDisconnected(device);
                }
                case UPLOAD_ADD_QUEUE -> {
                    UTNodeCameraPhotoUpload cameraPhotoUpload = (UTNodeCameraPhotoUpload) msg.getMsgData();
                    utPhotoUploadManager.addUploadQueue(cameraPhotoUpload);
                }
                case UPLOAD_TO_ALBUM -> {
                    UTNodeCameraPhotoUpload cameraPhotoUpload = (UTNodeCameraPhotoUpload) msg.getMsgData();
                    utPhotoUploadManager.cameraPhotoUpload(cameraPhotoUpload);
                }
                case UPLOAD_FAILED -> {
                    // The payload must be an Integer, as the CAMERA_PHOTO_GET branch sends
                    // objectHandlerId; the second argument is 0 on this path.
                    Integer objectHandlerId = (Integer) msg.getMsgData();
                    utPhotoUploadManager.onUploadFailed(objectHandlerId, 0);
                }
            }
        });
    }

    private synchronized void handleCameraMessage(UTNodeMsg msg) {
        UTThread.UT_THREAD_POOL.execute(() -> {
            UTManageConnect utManageConnect = UTManageConnect.getInstance();
            if (utManageConnect == null) return;
            switch (msg.getMsgType()) {
                case CAMERA_PHOTO_IMPORT -> {
                    UTNodeCameraPhotoImport cameraPhotoImport = (UTNodeCameraPhotoImport) msg.getMsgData();
                    UTManageDevice manageDevice = UTManageDevice.getInstance();
                    // Returns without any reply when no device matches the id.
                    UTDeviceBase device = manageDevice.getDevice(cameraPhotoImport.deviceId);
                    if (device == null) return;
                    device.photoImport(cameraPhotoImport);
                }
                case CAMERA_PHOTO_GET -> {
                    // 获取照片
                    UTNodeCameraPhotoUpload cameraPhotoUpload = (UTNodeCameraPhotoUpload) msg.getMsgData();
                    UTManageDevice manageDevice = UTManageDevice.getInstance();
                    UTDeviceBase device = manageDevice.getDevice(cameraPhotoUpload.deviceId);
                    // With no device, the failure returns through the upload channel:
                    // UPLOAD_FAILED with objectHandlerId reaches handleUploadMessage, which calls
                    // onUploadFailed(objectHandlerId, 0).
                    if (device == null) {
                        getInstance().sendMessageEvent(MessageWhat.UPLOAD, UTMessageType.UPLOAD_FAILED, cameraPhotoUpload.objectHandlerId);
                        return;
                    }
                    // The device's serial number is stamped onto the node before it is passed to
                    // photoUpload.
                    cameraPhotoUpload.serialNumber = device.getDeviceInfo().mSerialNumber;
                    device.photoUpload(cameraPhotoUpload);
                }
                default -> {
                    // Every other camera type, such as CAMERA_USB_SCAN, is offered to each
                    // supported connection in turn.
                    for (UTConnectBase base : utManageConnect.getSupportConnect()) {
                        base.handleMessageEvent(msg);
                    }
                }
            }
        });
    }

    /**
     * Forwards every RN message unchanged to the camera module and skips it when that module does
     * not exist yet.
     */
    private synchronized void handleRnMessage(UTNodeMsg msg) {
        UTThread.UT_THREAD_POOL.execute(() -> {
            UTCameraModule utCameraModule = UTCameraModule.getInstance();
            if (utCameraModule == null) return;
            utCameraModule.handleMessageEvent(msg);
        });
    }

    /**
     * messageWhat picks the target handler, and message.what stores its numeric value so the
     * handler can recover the channel.
     */
    public void sendMessageEvent(MessageWhat messageWhat, UTMessageType utMessageType, Object data) {
        UTLog.i("sendMessageEvent -> " + messageWhat + " | " + utMessageType + " | " + data.toString());
        Message message = new Message();
        UTNodeMsg msg = new UTNodeMsg();
        msg.setMsgType(utMessageType);
        msg.setMsgData(data);
        message.what = messageWhat.value;
        message.obj = msg;
        switch (messageWhat) {
            case SYS -> mAppMessageEventHandler.sendMessage(message);
            case UPLOAD -> mUploadMessageEventHandler.sendMessage(message);
            case CAMERA -> mCameraMessageEventHandler.sendMessage(message);
            case RN -> mRnMessageEventHandler.sendMessage(message);
        }
    }

    /**
     * value is the code stored in Message.what, and getInstance reverses it: 3 gives UPLOAD, and
     * an unknown value gives null.
     */
    public enum MessageWhat {
        SYS(1),
        CAMERA(2),
        UPLOAD(3),
        RN(4);
        private final int value;

        MessageWhat(int value) {
            this.value = value;
        }

        public static MessageWhat getInstance(int value) {
            return Arrays.stream(MessageWhat.values()).filter(messageWhat -> messageWhat.value == value).findFirst().orElse(null);
        }
    }

    private class UTMessageHandler extends Handler {

        public UTMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Locks only this handler instance. With the synchronized handle methods, task
            // submissions are serialized, but the pool tasks themselves are not.
            synchronized (this) {
                try {
                    UTNodeMsg msgData = (UTNodeMsg) msg.obj;
                    // An unknown what makes getInstance return null, so the switch throws; the
                    // catch logs the error and the message is dropped.
                    switch (MessageWhat.getInstance(msg.what)) {
                        case SYS -> handleSysMessage(msgData);
                        case UPLOAD -> handleUploadMessage(msgData);
                        case CAMERA -> handleCameraMessage(msgData);
                        case RN -> handleRnMessage(msgData);
                    }
                } catch (Exception e) {
                    UTLog.e(e);
                }
            }
        }
    }
}
