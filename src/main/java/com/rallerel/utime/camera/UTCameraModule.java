/*
 * Bridges the React Native JavaScript side and the native camera layer, and JS sees it under the
 * module name "UTCamera". Calls from JS do one of three things. Some read the device registry in
 * UTManageDevice and resolve a promise. Some post import or upload work as UTMessage events.
 * Others list or delete files in per-album folders under the app's files directory. Going the
 * other way, handleMessageEvent receives node messages and turns them into device events emitted
 * to JS. A single module is kept in a static field by initialization, and getInstance returns null
 * until that has run.
 */
package com.rallerel.utime.camera;

import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rallerel.utime.MainApplication;
import com.rallerel.utime.MainReactPackage;
import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoImport;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoUpload;
import com.rallerel.utime.camera.node.UTNodeMsg;
import com.rallerel.utime.camera.node.UTPhotoImport;
import com.rallerel.utime.camera.node.UTPhotoThumb;
import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTMessage;
import com.rallerel.utime.core.UTMessageType;
import com.rallerel.utime.core.UTThread;
import com.rallerel.utime.core.connect.UTConnectBase;
import com.rallerel.utime.core.connect.UTManageConnect;
import com.rallerel.utime.utils.UTLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class UTCameraModule extends ReactContextBaseJavaModule {
    /**
     * Shared instance, replaced by each call to initialization; null before the first call.
     */
    private static UTCameraModule mUTCameraModule = null;

    public UTCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Builds a new module on every call and stores it, so getInstance hands out the one built
     * last; unlike UTManageDevice.initialization there is no null check here.
     */
    public static UTCameraModule initialization(ReactApplicationContext reactContext) {
        UTLog.i("UTCameraModule.initialization");

        mUTCameraModule = new UTCameraModule(reactContext);
        return mUTCameraModule;
    }

    public static UTCameraModule getInstance() {
        return mUTCameraModule;
    }

    @Override
    public String getName() {
        // Name JS uses to reach this bridge, for example NativeModules.UTCamera.
        return "UTCamera";
    }

    @ReactMethod
    public void setAlbumId(String  albumId) {
        // albumId arrives from JS as a string and is parsed to a long; a non-numeric or empty
        // string makes Long.parseLong throw before the upload manager is touched.
        UtPhotoUploadManager.getInstance().setAlbumId(Long.parseLong(albumId));
    }

    @ReactMethod
    public void scanDevices(String connectType) {
        // Starts every supported connection whose enum name equals connectType exactly
        // (case-sensitive) by calling its initialization; an unknown type matches nothing, and
        // nothing happens while UTManageConnect has no instance.
        UTManageConnect manageConnect = UTManageConnect.getInstance();
        if (manageConnect != null) {
            manageConnect.getSupportConnect().stream()
                    .filter(connectBase -> connectBase.getConnectType().name().equals(connectType))
                    .forEach(UTConnectBase::initialization);
        }
    }

    @ReactMethod
    public void getDefaultCamera(Promise promise) {
        try {
            UTDeviceBase camera = UTManageDevice.getInstance().getDefaultCamera();
            // Resolves with the connect type name of the camera picked by
            // UTManageDevice.getDefaultCamera, or an empty string when no device is registered;
            // any exception, such as the registry not being initialized yet, rejects with code
            // "-1".
            promise.resolve(camera != null ? camera.getConnectType().name() : "");
        } catch (Exception exception) {
            promise.reject("-1", "error");
        }
    }

    @ReactMethod
    public void getCameraList(String connectType, Promise promise) {
        // Collects every registered device whose connect type equals the one resolved from
        // connectType; the promise always resolves, with an empty array when nothing matches.
        WritableArray cameraArray = Arguments.createArray();

        UTManageDevice.getInstance().getDeviceConnectMap().forEach((deviceId, value) -> {
            if (value.getConnectType() == UTConfig.Camera.ConnectType.getInstance(connectType)) {
                WritableMap cameraMap = Arguments.createMap();
                cameraMap.putString("connectionType", value.getConnectType().name());
                cameraMap.putString("deviceId", deviceId);
                cameraMap.putString("manufacturer", value.getDeviceInfo().mManufacturer);
                cameraMap.putString("serialNumber", value.getDeviceInfo().mSerialNumber);
                cameraMap.putString("model", value.getDeviceInfo().mModel);

                // Each storage entry becomes {storageId, data}, where data holds the storage's
                // {id, name} pairs; for example storage 1 with entry 5 named "DCIM" gives
                // {storageId: 1, data: [[{id: 5, name: "DCIM"}]]}.
                WritableArray storageArray = Arguments.createArray();
                value.getStorageMap().forEach((id, map) -> {
                    WritableMap map1 = Arguments.createMap();
                    map1.putInt("storageId", id);

                    WritableArray array1 = Arguments.createArray();
                    map.forEach((key, item) -> {
                        WritableMap map2 = Arguments.createMap();
                        map2.putInt("id", key);
                        map2.putString("name", item);
                        array1.pushMap(map2);
                    });
                    // The extra wrapping array means JS finds the entries at data[0], not in data
                    // itself; onCameraConnected builds the same shape.
                    WritableArray array2 = Arguments.createArray();
                    array2.pushArray(array1);
                    map1.putArray("data", array2);
                    storageArray.pushMap(map1);
                });
                cameraMap.putArray("storage", storageArray);
                cameraArray.pushMap(cameraMap);
            }
        });
        promise.resolve(cameraArray);
    }

    @ReactMethod
    public void photoImport(String deviceId, String storageIds, String albumIds, String beginTime, String endTime) {
        UTLog.i("photoSync -> deviceId=" + deviceId + ", storageIds=" + storageIds + ", albumIds=" + albumIds + ", beginTime=" + beginTime + ", endTime=" + endTime);
        // Packs the request into a UTNodeCameraPhotoImport and posts it as CAMERA_PHOTO_IMPORT on
        // the CAMERA channel, so the work runs wherever that message is handled and this call
        // returns nothing to JS.
        UTNodeCameraPhotoImport cameraPhotoSyncStruct = new UTNodeCameraPhotoImport();
        cameraPhotoSyncStruct.deviceId = deviceId;
        cameraPhotoSyncStruct.storageIds = storageIds;
        cameraPhotoSyncStruct.albumIds = albumIds;
        // beginTime and endTime must be numeric strings, because Long.parseLong throws on empty or
        // non-numeric input before any message is sent; storageIds and albumIds are passed through
        // unparsed.
        cameraPhotoSyncStruct.beginTime = Long.parseLong(beginTime);
        cameraPhotoSyncStruct.endTime = Long.parseLong(endTime);
        UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.CAMERA, UTMessageType.CAMERA_PHOTO_IMPORT, cameraPhotoSyncStruct);
    }

    @ReactMethod
    public void photoUpload(String albumId, String deviceId, String objectHandlerIds) {
        UTLog.i("albumId = " + albumId + ", deviceId=" + deviceId + ", objectHandlerIds=" + objectHandlerIds);

        // A null or empty list sends nothing. Otherwise each comma-separated id becomes its own
        // UPLOAD_ADD_QUEUE message, so "12,15" queues two uploads for the same deviceId; albumId
        // is only logged.
        if (!TextUtils.isEmpty(objectHandlerIds)) {
            String[] handlerIds = objectHandlerIds.split(",");
            for (String handlerId : handlerIds) {
                UTNodeCameraPhotoUpload cameraPhotoUploadStruct = new UTNodeCameraPhotoUpload();
                cameraPhotoUploadStruct.deviceId = deviceId;    // 相机导入上来的deviceId
                // Integer.parseInt throws on a blank or padded entry such as " 15", and by then
                // every id before it has already been queued.
                cameraPhotoUploadStruct.objectHandlerId = Integer.parseInt(handlerId); //相机导入上来的objectHandler
                UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.UPLOAD, UTMessageType.UPLOAD_ADD_QUEUE, cameraPhotoUploadStruct);
            }
        }
    }

    @ReactMethod
    public void getPhonePhotoCounts(String albumId, Callback error, Callback success) {
        // Counts the entries in files/images/<albumId>/ and reports the total through success;
        // subdirectories are counted too. A missing folder or a null listing gives 0. If anything
        // throws, error is called with the count reached so far.
        int count = 0;
        try {
            String path = MainApplication.getContext().getFilesDir() + "/images/" + albumId + "/";
            File file = new File(path);
            File[] files;
            if (file.exists() && (files = file.listFiles()) != null) {
                count = files.length;
            }
            success.invoke(count);
        } catch (Exception e) {
            error.invoke(count);
        }
    }

    @ReactMethod
    public void deletePhonePhotosByName(String albumId, String photoNames) {
        // 这里应该检查一下当前的上传队列中是否有要删除的照片
        UTThread.UT_THREAD_POOL.execute(() -> {
            String path = MainApplication.getContext().getFilesDir() + "/images/" + albumId + "/";
            File file = new File(path);
            if (file.exists()) {
                // Names are matched against whole file names with no trimming, so "a.jpg, b.jpg"
                // deletes a.jpg but looks for " b.jpg".
                List<String> fileList = Arrays.asList(photoNames.split(","));
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (fileList.contains(f.getName())) {
                            f.delete();
                        }
                    }
                }
            }
        });
    }

    @ReactMethod
    public void deletePhonePhotos(String albumId) {
        // 这里应该检查一下当前的上传队列中是否有要删除的照片
        try {
            // The try only covers handing the task to the pool; anything thrown inside the task
            // happens later on a pool thread. File.delete leaves a non-empty subdirectory in
            // place.
            UTThread.UT_THREAD_POOL.execute(() -> {
                String path = MainApplication.getContext().getFilesDir() + "/images/" + albumId + "/";
                File file = new File(path);
                File[] files1 = file.listFiles();
                if (files1 != null) {
                    for (File value : files1) {
                        value.delete();
                    }
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Routes a node message to its handler by type and ignores any other type. Each handler casts
     * getMsgData to the payload it expects, so the sender must pair each type with that payload.
     */
    public void handleMessageEvent(UTNodeMsg eventMsg) {
        switch (eventMsg.getMsgType()) {
            case RN_ON_CAMERA_CONNECTED:
                onCameraConnected(eventMsg);
                break;
            case RN_ON_CAMERA_CONNECT_FAIL:
                onCameraConnectFail(eventMsg);
                break;
            case RN_ON_CAMERA_DISCONNECTED:
                onCameraDisconnected(eventMsg);
                break;
            case RN_ON_CAMERA_NOTIFICATION_CLICK:
                jumpToRnPage();
                break;
            case RN_ON_PHOTO_IMPORT:
                onPhotoImport(eventMsg);
                break;
            case RN_ON_PHOTO_CAPTURE:
                onPhotoCapture(eventMsg);
                break;
            case RN_PHOTO_UPLOAD:
                onPhotoUpload(eventMsg);
                break;
            case RN_PHOTO_UPLOAD_FAILED:
                onPhotoUploadFailed(eventMsg);
                break;
            default:
                break;
        }
    }

    private void onCameraConnected(UTNodeMsg eventMsg) {
        UTDeviceBase connectDevice = (UTDeviceBase) eventMsg.getMsgData();
        UTLog.i("onCameraConnectSuccessful -> " + connectDevice.getDeviceId() + " | " + connectDevice.getConnectType());
        UTLog.i("onCameraConnectSuccessful -> " + connectDevice.getDeviceId() + " | " + connectDevice.getStorageMap());

        // Without device info the connect is only logged and JS receives no "onCameraConnect"
        // event; the emitted map matches a getCameraList entry.
        if (connectDevice.getDeviceInfo() != null) {
            UTLog.i("onCameraConnectSuccessful -> " + connectDevice.getDeviceId() + " | " + connectDevice.getDeviceInfo().mManufacturer);
            UTLog.i("onCameraConnectSuccessful -> " + connectDevice.getDeviceId() + " | " + connectDevice.getDeviceInfo().mSerialNumber);
            UTLog.i("onCameraConnectSuccessful -> " + connectDevice.getDeviceId() + " | " + connectDevice.getDeviceInfo().mModel);
            WritableMap cameraMap = Arguments.createMap();
            cameraMap.putString("connectionType", connectDevice.getConnectType().name());
            cameraMap.putString("deviceId", connectDevice.getDeviceId());
            cameraMap.putString("manufacturer", connectDevice.getDeviceInfo().mManufacturer);
            cameraMap.putString("serialNumber", connectDevice.getDeviceInfo().mSerialNumber);
            cameraMap.putString("model", connectDevice.getDeviceInfo().mModel);

            WritableArray storageArray = Arguments.createArray();
            connectDevice.getStorageMap().forEach((id, map) -> {
                WritableMap map1 = Arguments.createMap();
                map1.putInt("storageId", id);

                WritableArray array1 = Arguments.createArray();
                map.forEach((key, item) -> {
                    WritableMap map2 = Arguments.createMap();
                    map2.putInt("id", key);
                    map2.putString("name", item);
                    array1.pushMap(map2);
                });
                WritableArray array2 = Arguments.createArray();
                array2.pushArray(array1);
                map1.putArray("data", array2);
                storageArray.pushMap(map1);
            });
            cameraMap.putArray("storage", storageArray);

            UTLog.i("onCameraConnectSuccessful.cameraMap -> " + cameraMap.toHashMap());
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onCameraConnect", cameraMap);
        }
    }

    private void onCameraConnectFail(UTNodeMsg eventMsg) {
        UTDeviceBase connectDevice = (UTDeviceBase) eventMsg.getMsgData();
        // Only logs the serial number, or null when device info is missing; no event reaches JS.
        UTLog.i("onCameraConnectFail -> " + (connectDevice.getDeviceInfo() == null ? null : connectDevice.getDeviceInfo().mSerialNumber));
    }

    private void onCameraDisconnected(UTNodeMsg eventMsg) {
        // Passes the raw message data as the event payload, while the other events build a
        // WritableMap first.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onCameraDisconnect", eventMsg.getMsgData());
    }

    private void jumpToRnPage() {
        UTLog.i("jumpToRnPage -> ");

        // Creates a fresh ReactInstanceManager from the bundled "index.android.bundle" asset and
        // starts the "App" component in a new root view tied to the current activity. This method
        // does not attach the view to any layout. It calls getCurrentActivity several times, so an
        // activity must be current when the notification click arrives.
        ReactRootView mReactRootView = new ReactRootView(getCurrentActivity());
        ReactInstanceManager mReactInstanceManager = ReactInstanceManager.builder()
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .setApplication(getCurrentActivity().getApplication())
                .setCurrentActivity(getCurrentActivity())
                .addPackage(new MainReactPackage())
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
        mReactRootView.startReactApplication(mReactInstanceManager, "App", null);
    }

    private void onPhotoImport(UTNodeMsg eventMsg) {
        UTPhotoImport importData = (UTPhotoImport) eventMsg.getMsgData();
        UTLog.i("android.onPhotoImport -> " + String.join(",", importData.captureDate));

        // Sends one event per import batch, made of the batch's captureDate plus one entry for
        // each synced photo.
        WritableMap eventData = Arguments.createMap();
        eventData.putString("captureDate", importData.captureDate);

        WritableArray syncArray = Arguments.createArray();
        importData.syncPhotoList.forEach(item -> {
            WritableMap dataItem = Arguments.createMap();
            dataItem.putInt("handlerId", item.handlerId);
            dataItem.putString("photoName", item.photoName);
            dataItem.putString("photoUrl", "file://" + item.photoUrl);
            dataItem.putString("deviceSerial", item.deviceSerial);
            dataItem.putBoolean("isImport", true);
            dataItem.putBoolean("isChecked", false);
            // True when this handler id appears among the values of that camera's uploaded-object
            // map, which is looked up by the photo's device serial.
            dataItem.putBoolean("uploaded", UtPhotoUploadManager.getInstance().getCameraUploadedObjectMap(item.deviceSerial).containsValue(item.handlerId));
            syncArray.pushMap(dataItem);
        });
        // As with storage, the photo list is wrapped once more, so JS reads the photos at data[0].
        WritableArray dataArray = Arguments.createArray();
        dataArray.pushArray(syncArray);

        eventData.putArray("data", dataArray);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPhotoImport", eventData);
    }

    private void onPhotoCapture(UTNodeMsg eventMsg) {
        UTPhotoThumb photoThumb = (UTPhotoThumb) eventMsg.getMsgData();
        UTLog.i("android.onPhotoCapture -> " + photoThumb.handlerId + " | " + photoThumb.photoName);

        // Same fields as an import entry, but isImport is false and there is no uploaded flag.
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("handlerId", photoThumb.handlerId);
        eventData.putString("photoName", photoThumb.photoName);
        eventData.putString("photoUrl", "file://" + photoThumb.photoUrl);
        eventData.putString("deviceSerial", photoThumb.deviceSerial);
        eventData.putBoolean("isImport", false);
        eventData.putBoolean("isChecked", false);

        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPhotoCapture", eventData);
    }

    private void onPhotoUpload(UTNodeMsg eventMsg) {
        UTNodeCameraPhotoUpload synced = (UTNodeCameraPhotoUpload) eventMsg.getMsgData();
        UTLog.i("android.onPhotoUpload -> " + synced.objectHandlerId + " | " + synced.status + " | " + synced.progress);

        WritableMap eventData = Arguments.createMap();
        eventData.putInt("handlerId", synced.objectHandlerId);
        // Status is sent as the enum constant's name, e.g. "UPLOADING".
        eventData.putString("status", synced.status.name());
        eventData.putInt("progress", synced.progress);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPhotoUpload", eventData);
    }

    private void onPhotoUploadFailed(UTNodeMsg eventMsg) {
        // The payload here is a bare int handler id rather than an upload struct.
        int handlerId = (int) eventMsg.getMsgData();
        UTLog.i("android.onPhotoUploadFailed -> " + handlerId);

        // Failure reuses the "onPhotoUpload" event with status "FAILED" and progress 0, so JS
        // tracks progress and failure through one listener.
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("handlerId", handlerId);
        eventData.putString("status", "FAILED");
        eventData.putInt("progress", 0);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPhotoUpload", eventData);
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on modules that emit
     * events; both are present so those calls resolve, and they keep no bookkeeping.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(double count) {
    }
}
