/*
 * Connects the React Native album screens to the PTP camera layer and to AlbumCameraManager, which
 * holds the shared task maps, lists and pause flags. Calls from the app side are handed straight
 * to AlbumCameraManager. Camera callbacks turn camera state into WritableMap or WritableArray
 * payloads, send them through MainMessage, and reset or prune the shared task collections. Two
 * background threads start once, when the singleton is created, and each polls every 50 ms. One
 * moves fetched photos out of WAITING_TASK_MAP into either the cache list or the upload path. The
 * other starts the next BEGIN task only while no listed task is UPLOADING.
 */
package com.rallerel.utime.album;

import android.content.Context;
import android.os.Vibrator;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.CameraListener;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.util.AppUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class AlbumCameraService implements CameraListener {

    /**
     * Single shared instance, created only in initialize, which also starts both worker threads
     * held in the instance fields.
     */
    private static AlbumCameraService albumCameraService;

    private AlbumCameraService() {
    }

    /**
     * Creates the instance at most once under the class lock, starts both polling threads, and
     * sets the vibrator only when an Application is available. It then calls
     * clearExpiredUploadRecode. Later calls just return the existing instance.
     */
    public static AlbumCameraService initialize() {
        synchronized (AlbumCameraService.class) {
            if (albumCameraService == null) {
                synchronized (AlbumCameraService.class) {
                    // 初始化 AlbumCameraService
                    albumCameraService = new AlbumCameraService();
                    // The field initializers have already built both threads. A Thread can be
                    // started only once, so this must stay inside the null check.
                    albumCameraService.photoTaskOpenThread.start();
                    albumCameraService.photoTaskUploadThread.start();
                    // 获取 Application 对象
                    Context applicationContext = AppUtil.getApplication();
                    if (applicationContext != null) {
                        // 初始化 Vibrator
                        AlbumCameraManager.vibrator = (Vibrator) applicationContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    // 清除过期转移缓存记录
                    AlbumCameraManager.clearExpiredUploadRecode();
                }
            }
            return albumCameraService;
        }
    }

    /**
     * Reads the field without locking and falls back to initialize. initialize rechecks under the
     * lock, so creation itself still happens only once.
     */
    public static AlbumCameraService getInstance() {
        if (albumCameraService == null) {
            initialize();
        }
        return albumCameraService;
    }

    // 1 PC 端调用函数

    // 1.1 本地存储函数

    /**
     * 1.1.1 pc相册信息更新
     */
    public boolean onAlbumInfoUpdate(String pcPhotoDir, String albumId) {
        return AlbumCameraManager.onAlbumInfoUpdate(pcPhotoDir, albumId);
    }

    // 1.2 转存函数

    /**
     * 1.2.1 开始/恢复 上传
     */
    public String onAlbumCameraUploadTaskOpen(String connectType, boolean uploadPause, String albumId, String uid, ReadableArray cloudAlbumInfo, int maxConcurrentTaskCount) {
        // connectType arrives as a string and is turned into a Camera.ConnectType before being
        // handed to AlbumCameraManager.
        return AlbumCameraManager.onAlbumCameraUploadTaskOpen(Camera.ConnectType.getInstance(connectType), uploadPause, albumId, uid, cloudAlbumInfo, maxConcurrentTaskCount);
    }

    /**
     * 1.2.2 开始/恢复 上传
     */
    public String onAlbumPhoneUploadTaskOpen(boolean uploadPause, String albumId, String uid, ReadableArray cloudAlbumInfo, int maxConcurrentTaskCount) {
        // Counterpart of onAlbumCameraUploadTaskOpen that takes no connect type.
        return AlbumCameraManager.onAlbumPhoneUploadTaskOpen(uploadPause, albumId, uid, cloudAlbumInfo, maxConcurrentTaskCount);
    }

    /**
     * 1.2.3 暂停上传
     */
    public WritableMap onAlbumUploadPause() {
        return AlbumCameraManager.onAlbumUploadPause();
    }

    /**
     * 1.2.4 重新上传
     */
    public void onAlbumReUpload(String albumId, String uid, ReadableArray failed) {
        AlbumCameraManager.onAlbumReUpload(albumId, uid, failed);
    }

    /**
     * 1.2.5 上传记录删除
     */
    public void onAlbumUploadDelete(String albumId, ReadableArray ids) {
        AlbumCameraManager.onAlbumUploadDelete(albumId, ids);
    }

    /**
     * 1.2.6 获取acc端上传记录大小
     *
     * @param uid 用户唯一标识
     * @return 大小
     */
    public long getAlbumCacheSize(String uid) {
        return AlbumCameraManager.getAlbumCacheSize(uid);
    }

    /**
     * 1.2.7 清空acc端上传记录
     *
     * @param uid 用户唯一标识
     */
    public String clearAlbumCache(String uid) {
        return AlbumCameraManager.clearAlbumCache(uid);
    }

    // 2 PTP 操作封装函数

    /**
     * 2.1 加载相机缩略图
     *
     * @param count       加载分页
     * @param preloadPage 优先加载的首屏数量
     * @param all         true-全部照片，false-未上传的照片
     */
    public String loadPhotos(int count, int preloadPage, boolean all, boolean flush, String uid) {
        return AlbumCameraManager.loadPhotos(count, preloadPage, all, flush, uid);
    }

    /**
     * 2.2 加载相机原图
     *
     * @param objectHandler 照片 handler ID
     */
    public void getPhotoDetail(int objectHandler) {
        // Logs the requested handle under the PTP tag, then delegates. The method itself returns
        // nothing.
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "getPhotoDetail").put("objectHandler", objectHandler));
        AlbumCameraManager.getPhotoDetail(objectHandler);
    }

    /**
     * 2.3 获取上传记录
     *
     * @return 上传记录
     */
    public WritableMap getUploadRecodes() {
        return AlbumCameraManager.getUploadRecodes();
    }

    // 3 处理 PTP 事件回调

    // 3.1 PTP 连接和状态改变

    @Override
    public void onCameraConnected() {
        // 生成相机连接信息并发送消息
        WritableMap cameraConnectData = buildCameraConnectInfo();
        // buildCameraConnectInfo returns null when no camera is current, and in that case no
        // connected message is sent at all.
        if (cameraConnectData != null) {
            MainMessage.getInstance().sendMessage(
                    MainMessage.MessageWhat.ALBUM,
                    MainMessage.MessageType.ALBUM_ON_CAMERA_CONNECTED,
                    cameraConnectData);
        }
    }

    @Override
    public void onCameraConnectFailed(String msg) {
        // 发送消息给 RN
        MainMessage.getInstance().sendMessage(
                MainMessage.MessageWhat.ALBUM,
                MainMessage.MessageType.ALBUM_ON_CAMERA_CONNECT_FAILED,
                msg
        );
        MainLog.LogMap logMap = new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "onCameraConnectFailed")
                .put("msg", msg);
        MainLog.getInstance().save(logMap);
    }

    /**
     * Resets camera-bound state before notifying RN. The uploaded-ID set and the loading map are
     * emptied so they are rebuilt after reconnect. In UPLOAD_TASK_MAP, only tasks that are both
     * not yet GOT and still WAITING are dropped: a WAITING task still GETTING is removed, while a
     * WAITING task already GOT stays because its content is already fetched.
     */
    @Override
    public void onCameraDisconnected(String cameraId) {
        MainLog.getInstance().save(new MainLog.LogMap("AlbumCameraService", "onCameraDisconnected"));
        // UPLOADED_OBJECT_HANDLER_SET 缓存对象（要重连清空并重新构建）
        AlbumCameraManager.UPLOADED_OBJECT_HANDLER_SET.clear();
        // LOADING_TASK_MAP 要清空，重连后操作相册要重新进入
        AlbumCameraManager.LOADING_TASK_MAP.clear();
        // 清空等待中的相机传输任务
        AlbumCameraManager.UPLOAD_TASK_MAP.values().removeIf(
                // 任务的获取状态不为 GOT（已获取对象内容）
                // AND 上传状态为 WAITING
                photoTaskInfo -> photoTaskInfo.getGetStatus() != PhotoGetStatus.GOT &&
                        photoTaskInfo.getUploadStatus() == PhotoUploadStatus.WAITING
        );
        MainLog.getInstance().save(new MainLog.LogMap("onCameraDisconnected", "UPLOADED_OBJECT_HANDLER_SET Size " + AlbumCameraManager.UPLOADED_OBJECT_HANDLER_SET.size()));
        // 清除相机相关 等待任务队列
        synchronized (AlbumCameraManager.WAITING_TASK_MAP) {
            // Only entries whose task has a connect type other than PHONE are removed. PHONE tasks
            // and null values stay queued.
            Iterator<String> iterator = AlbumCameraManager.WAITING_TASK_MAP.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                PhotoTaskInfo photoTaskInfo = AlbumCameraManager.WAITING_TASK_MAP.get(key);
                if (photoTaskInfo != null && photoTaskInfo.getConnectType() != Camera.ConnectType.PHONE) {
                    iterator.remove();
                    AlbumCameraManager.WAITING_TASK_MAP.remove(key);
                }
            }
        }
        // 发送消息给 RN
        MainMessage.getInstance().sendMessage(
                MainMessage.MessageWhat.ALBUM,
                MainMessage.MessageType.ALBUM_ON_CAMERA_DISCONNECTED,
                cameraId
        );
    }

    // 3.3 PTP 对象操作回调
    @Override
    public void onCaptureDateListUpdate() {
        // Does nothing when no camera is current. Otherwise it sends RN one entry per storage with
        // its JPG photos, newest first, and then calls onCameraUploadRecodeGot.
        Camera camera = CameraService.getCamera();
        if (camera != null) {
            WritableArray captureDateList = Arguments.createArray();
            // 分区域整理对应的 objectId
            camera.getStorageInfoMap().forEach((storageId, storageInfo) -> {
                // Handles missing from getPhotoObjectMap are dropped before sorting. The sort
                // compares mCaptureDate in reverse, so captures at 10:00, 12:00 and 11:00 come out
                // as 12:00, 11:00, 10:00. RN receives captureDateStr, not the sort key.
                WritableArray photoList = Arguments.createArray();
                // jpg缩略图 objectHandler 数组，反序拍摄时间清单
                storageInfo.getJpgObjectHandlerList().stream()
                        .map(handle -> camera.getPhotoObjectMap().get(handle))
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(photoInfo -> photoInfo.mCaptureDate, Comparator.reverseOrder()))
                        .forEach(photoObjectInfo -> {
                            WritableMap photoInfoMap = Arguments.createMap();
                            photoInfoMap.putString("objectId", photoObjectInfo.getObjectId());
                            photoInfoMap.putInt("objectHandler", photoObjectInfo.objectHandler);
                            photoInfoMap.putString("captureDate", photoObjectInfo.captureDateStr);
                            photoList.pushMap(photoInfoMap);
                        });
                // 并加入最终返回信息数组
                WritableMap orderInfo = Arguments.createMap();
                orderInfo.putInt("storageId", storageId);
                orderInfo.putArray("photoList", photoList);
                // Every storage gets an entry, even one with an empty photoList.
                captureDateList.pushMap(orderInfo);
            });
            MainMessage.getInstance().sendMessage(
                    MainMessage.MessageWhat.ALBUM,
                    MainMessage.MessageType.ALBUM_ON_CAPTURE_DATE_UPDATE,
                    captureDateList
            );
            // 获取转移记录
            AlbumCameraManager.onCameraUploadRecodeGot();
        }
    }

    /**
     * Forwards a newly added object to RN and logs its device and file details. Nothing happens
     * when no camera is current.
     */
    @Override
    public void onObjectAdded(int objectHandler, PhotoObjectInfo photoObjectInfo) {
        Camera camera = CameraService.getCamera();
        if (camera != null) {
            // 发送消息给 RN
            MainMessage.getInstance().sendMessage(
                    MainMessage.MessageWhat.ALBUM,
                    MainMessage.MessageType.ALBUM_ON_OBJECT_ADDED,
                    buildObjectMap(objectHandler, photoObjectInfo)
            );
            // 保存日志
            MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "onObjectAdded")
                    .put("connectType", camera.getConnectType())
                    .put("model", camera.getDeviceInfo().mModel)
                    .put("serialNumber", camera.getDeviceInfo().mSerialNumber)
                    .put("objectHandler", objectHandler)
                    .put("fileName", photoObjectInfo.mFilename)
                    .put("objectId", photoObjectInfo.getObjectId())
                    .put("captureDate", photoObjectInfo.mCaptureDate)
            );
        }
    }

    /**
     * Only the handle is forwarded. No shared task map is touched here.
     */
    @Override
    public void onObjectRemoved(int objectHandler) {
        // 相机已连接
        Camera camera = CameraService.getCamera();
        if (camera != null) {
            // 发送消息给 RN
            MainMessage.getInstance().sendMessage(
                    MainMessage.MessageWhat.ALBUM,
                    MainMessage.MessageType.ALBUM_ON_OBJECT_REMOVED,
                    objectHandler
            );
        }
    }

    /**
     * Dispatches a finished object transfer by request kind. LOAD collects thumbnails until every
     * pending load has finished. ORIGIN reports the full image, or just its IDs on failure. UPLOAD
     * passes the result to AlbumCameraManager.onUploadObjectGot. Callbacks that arrive with no
     * current camera stop right after logging.
     */
    @Override
    public void onObjectGot(int objectHandler, CameraAction.GetObjectOperation operation, boolean result) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onObjectGot").put("objectHandler", objectHandler).put("operation", operation));
        Camera camera = CameraService.getCamera();
        // 相机已连接
        if (camera == null) {
            return;
        }
        switch (operation) {
            // 1 获取对象操作请求
            case LOAD:
                // 1.1 更新任务信息
                LoadTaskInfo loadTaskInfo = AlbumCameraManager.LOADING_TASK_MAP.get(objectHandler);
                // A handle missing from the loading map, such as after a disconnect cleared it,
                // changes nothing here but still triggers the completion check below. A failed
                // load is removed instead of marked, so one bad thumbnail cannot hold back the
                // batch.
                if (loadTaskInfo != null) {
                    if (result) {
                        // 设置已加载
                        loadTaskInfo.loaded = true;
                    } else {
                        // 加载失败也移除，不再等待这张图
                        AlbumCameraManager.LOADING_TASK_MAP.remove(objectHandler);
                    }
                }
                // 1.2 如果缩略图已经全部加载
                if (AlbumCameraManager.LOADING_TASK_MAP.values().stream().allMatch(loadingTask -> loadingTask.loaded)) {
                    // allMatch is true on an empty map, so if every pending load failed, the batch
                    // still closes and an empty list is sent. Example: loads for handles 5, 6 and
                    // 7 where 6 fails. Handle 6 is removed, and once 5 and 7 are loaded both go
                    // through the filter below. The map is then cleared so the next batch starts
                    // fresh.
                    WritableArray photoList = Arguments.createArray();
                    // 1.4 构造数组发送 RN
                    for (Map.Entry<Integer, LoadTaskInfo> loadingTaskEntry : AlbumCameraManager.LOADING_TASK_MAP.entrySet()) {
                        int objectHandlerInnerMap = loadingTaskEntry.getKey();
                        LoadTaskInfo loadingTask = loadingTaskEntry.getValue();
                        PhotoObjectInfo photoObjectInfo = camera.getPhotoObjectMap().get(objectHandlerInnerMap);
                        // An entry is sent only if three things hold. Its info still exists. Its
                        // objectId is not in the uploaded set, unless the task asked for all
                        // photos. And its captureDateStr matches the requested date exactly, where
                        // an empty captureDate means no date filter.
                        if (photoObjectInfo != null
                                // 过滤已上传数据
                                && (loadingTask.all || !AlbumCameraManager.UPLOADED_OBJECT_HANDLER_SET.contains(photoObjectInfo.getObjectId()))
                                // 如果传入了照片拍摄时间，需要过滤，只加载对应时间的照片
                                && ("".equals(loadingTask.captureDate) || photoObjectInfo.captureDateStr.equals(loadingTask.captureDate))
                        ) {
                            photoList.pushMap(buildObjectMap(objectHandlerInnerMap, camera.getPhotoObjectMap().get(objectHandlerInnerMap)));
                        }
                    }
                    // 1-3 清空等待渲染队列
                    AlbumCameraManager.LOADING_TASK_MAP.clear();
                    // 发送消息给 RN
                    MainMessage.getInstance().sendMessage(
                            MainMessage.MessageWhat.ALBUM,
                            MainMessage.MessageType.ALBUM_ON_OBJECT_LOADED,
                            photoList
                    );
                }
                break;
            // 2 获取缩放原图操作请求
            case ORIGIN:
                PhotoObjectInfo photoObjectInfo = camera.getPhotoObjectMap().get(objectHandler);
                if (result) {
                    WritableMap objectMap = buildObjectMap(objectHandler, photoObjectInfo);
                    // 发送消息给 RN
                    MainMessage.getInstance().sendMessage(
                            MainMessage.MessageWhat.ALBUM,
                            MainMessage.MessageType.ALBUM_ON_OBJECT_ORIGIN_GOT,
                            objectMap
                    );
                } else {
                    // On failure RN still gets an ORIGIN_GOT message, but it carries only objectId
                    // (empty when the info is unknown) and objectHandler.
                    WritableMap objectMap = Arguments.createMap();
                    objectMap.putString("objectId", photoObjectInfo != null ? photoObjectInfo.getObjectId() : "");
                    objectMap.putInt("objectHandler", objectHandler);
                    // 发送消息给 RN
                    MainMessage.getInstance().sendMessage(
                            MainMessage.MessageWhat.ALBUM,
                            MainMessage.MessageType.ALBUM_ON_OBJECT_ORIGIN_GOT,
                            objectMap
                    );
                }
                break;
            // 3 上传操作请求
            case UPLOAD:
                // The info may be null for an unknown handle, and it is passed on as is.
                photoObjectInfo = camera.getPhotoObjectMap().get(objectHandler);
                AlbumCameraManager.onUploadObjectGot(objectHandler, result, photoObjectInfo);
                break;
        }
    }

    /**
     * 构造返回 RN 的照片对象
     *
     * @param objectHandler 照片 handle
     * @return 包含照片信息的对象
     */
    private WritableMap buildObjectMap(int objectHandler, PhotoObjectInfo photoObjectInfo) {
        if (photoObjectInfo != null) {
            WritableMap photoInfo = Arguments.createMap();
            photoInfo.putInt("storageId", photoObjectInfo.mStorageID);
            photoInfo.putString("objectId", photoObjectInfo.getObjectId());
            photoInfo.putInt("objectHandler", objectHandler);
            photoInfo.putString("photoName", photoObjectInfo.mFilename);
            photoInfo.putString("thumbPath", "file://" + photoObjectInfo.thumbPath);
            if (photoObjectInfo.originPath != null) {
                photoInfo.putString("originPath", "file://" + photoObjectInfo.originPath);
            }
            photoInfo.putString("captureDate", photoObjectInfo.captureDateStr);
            photoInfo.putInt("width", photoObjectInfo.mImagePixWidth);
            photoInfo.putInt("height", photoObjectInfo.mImagePixHeight);
            // 添加已损坏标识
            photoInfo.putBoolean("corrupted", photoObjectInfo.corrupted);
            // 照片是否已上传
            photoInfo.putBoolean("uploaded", AlbumCameraManager.UPLOADED_OBJECT_HANDLER_SET.contains(photoObjectInfo.getObjectId()));
            return photoInfo;
        }
        return null;
    }

    /**
     * 构造相机连接数据并保存连接日志
     *
     * @return 相机连接时传递给应用层的信息对象
     */
    public WritableMap buildCameraConnectInfo() {
        // Puts device, connection and per-storage counts both into a log entry and into the map
        // returned for RN. When no camera is current, it returns null and logs nothing.
        Camera camera = CameraService.getCamera();
        if (camera != null) {
            // 日志内容
            MainLog.LogMap cameraInfo = new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "onCameraConnected")
                    // 设备和连接信息
                    .put("connectionType", camera.getConnectType())
                    .put("model", camera.getDeviceInfo().mModel)
                    .put("manufacturer", camera.getDeviceInfo().mManufacturer)
                    .put("serialNumber", camera.getDeviceInfo().mSerialNumber);
            // 分区域照片数量
            camera.getStorageInfoMap().forEach((key, value) -> cameraInfo.put("storageId : " + key, value.getJpgObjectHandlerList().size()));
            // 应用层相机连接成功消息
            WritableMap cameraConnectInfo = Arguments.createMap();
            // RN gets the connect type as its enum name, while the log stores the enum value
            // itself.
            cameraConnectInfo.putString("cameraId", camera.getCameraId());
            cameraConnectInfo.putString("connectionType", camera.getConnectType().name());
            cameraConnectInfo.putString("model", camera.getDeviceInfo().mModel);
            cameraConnectInfo.putString("serialNumber", camera.getDeviceInfo().mSerialNumber);
            cameraConnectInfo.putString("manufacturer", camera.getDeviceInfo().mManufacturer);
            // 逻辑层添加 ptp 支持的操作信息
            // 连接方式非 FTP 方式
            if (camera.getConnectType() != Camera.ConnectType.FTP) {
                // The supported-operation flags are added only for non-FTP connections, so an FTP
                // payload has no operation key.
                WritableMap operation = Arguments.createMap();
                operation.putBoolean("GetNumObjects", camera.getSupportedOperation().getNumObjects);
                operation.putBoolean("GetThumb", camera.getSupportedOperation().getThumb);
                operation.putBoolean("GetObjectInfo", camera.getSupportedOperation().getObjectInfo);
                operation.putBoolean("GetObject", camera.getSupportedOperation().getObject);
                operation.putBoolean("EventCheck", camera.getSupportedOperation().eventCheck);
                cameraConnectInfo.putMap("operation", operation);
            }
            // 记录各个分区域数据
            WritableArray storageArr = Arguments.createArray();
            // Each storage adds its JPG and RAW counts to the payload. The log gets the JPG count
            // a second time, under a differently formatted key.
            camera.getStorageInfoMap().forEach((key, value) -> {
                WritableMap storageInfo = Arguments.createMap();
                storageInfo.putInt("storageId", key);
                storageInfo.putInt("jpgPhotoCount", value.getJpgObjectHandlerList().size());
                storageInfo.putInt("rawPhotoCount", value.getRawObjectHandlerList().size());
                storageArr.pushMap(storageInfo);
                cameraInfo.put("storageId-" + key, value.getJpgObjectHandlerList().size());
            });
            cameraConnectInfo.putArray("storageArr", storageArr);
            // 保存日志
            MainLog.getInstance().save(cameraInfo);
            return cameraConnectInfo;
        }
        return null;
    }

    /**
     * 3.4.1 获取正在上传的相册的 ID
     *
     * @return 正在上传的相册的 ID
     */
    public String getUploadingAlbumId() {
        return AlbumCameraManager.getUploadingAlbumId();
    }

    /**
     * 3.4.2 获取正在上传的相册信息
     *
     * @return 正在上传的相册信息 Map
     */
    public WritableMap getUploadingAlbumInfo() {
        return AlbumCameraManager.getUploadingAlbumInfo();
    }

    /**
     * 3.4.3 清除用户缓存
     */
    public String clearUserCache() {
        return AlbumCameraManager.clearUserCache();
    }

    public void hideFloatWindow() {
    }

    public void showFloatWindow(int albumType) {
    }

    // 5 线程定义

    /**
     * 获取原图以及移动到本地线程
     */
    private final PhotoTaskOpenThread photoTaskOpenThread = new PhotoTaskOpenThread();

    /**
     * Every 50 ms, while uploadPausing is false, takes the first entry of WAITING_TASK_MAP and
     * advances it by its fetch state. NONE starts the fetch, GOT moves the task on, and GET_FAILED
     * drops it. GETTING matches no case, so the loop simply waits for the fetch to end. Only one
     * task is handled per tick, and any exception is caught so the loop keeps running.
     */
    private static class PhotoTaskOpenThread extends Thread {
        @Override
        public void run() {
            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    TimeUnit.MILLISECONDS.sleep(50);
                    // 如果有任务等待
                    if (!AlbumCameraManager.uploadPausing && !AlbumCameraManager.WAITING_TASK_MAP.isEmpty()) {
                        // Which entry comes first depends on the map's iteration order. The same
                        // task stays at the head on every tick until it leaves the map.
                        PhotoTaskInfo nextTask = AlbumCameraManager.WAITING_TASK_MAP.entrySet().iterator().next().getValue();
                        switch (nextTask.getGetStatus()) {
                            case NONE:
                                // 获取任务
                                nextTask.getPhoto();
                                break;
                            case GOT:
                                // 获取成功后，根据转移是否进行中决定任务的执行方式
                                if (AlbumCameraManager.uploadPaused) {
                                    // While uploads are paused, a fetched task is forced into
                                    // cache-only mode even if it was queued for upload.
                                    nextTask.setOnlyCache(true);
                                }
                                // Cache-only tasks get increasing CACHE_SORT_INDEX values (after 4
                                // comes 5) to keep their order. The record is updated in SQLite
                                // before the ID goes into CACHED_TASK_LIST. Any other task gets
                                // onUploadBegin and is passed to onPhotoTaskIdExchange.
                                if (nextTask.isOnlyCache()) {
                                    // 设置缓存标识
                                    nextTask.setCacheIndex(AlbumCameraManager.CACHE_SORT_INDEX.incrementAndGet());
                                    // 更新在队列
                                    UploadSqliteManager.update(nextTask);
                                    // 加入最终队列
                                    AlbumCameraManager.CACHED_TASK_LIST.add(nextTask.getTaskId());
                                } else {
                                    // 任务开始传递
                                    nextTask.onUploadBegin();
                                    // 加入最终队列
                                    AlbumCameraManager.onPhotoTaskIdExchange(nextTask);
                                }
                                // 移除之前等待队列的任务
                                AlbumCameraManager.WAITING_TASK_MAP.remove(nextTask.getObjectId());
                                // 触发传递进度更新
                                AlbumCameraManager.onUploadTaskProgressNotify(true);
                                // The task has left WAITING_TASK_MAP in both branches, so the next
                                // tick sees a different head entry.
                                AlbumCameraManager.onTaskListDebug("PhotoTaskOpenThread.GOT");
                                break;
                            case GET_FAILED:
                                // 执行失败，直接移除队列
                                AlbumCameraManager.WAITING_TASK_MAP.remove(nextTask.getObjectId());
                                AlbumCameraManager.UPLOAD_TASK_MAP.remove(nextTask.getTaskId());
                                // 移除失败的任务记录
                                UploadSqliteManager.deleteByIds(Collections.singletonList(nextTask.getTaskId()));
                                // 触发传递进度更新
                                AlbumCameraManager.onUploadTaskProgressNotify(true);
                                AlbumCameraManager.onTaskListDebug("PhotoTaskOpenThread.GET_FAILED");
                                break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 从本地上传到 OSS 线程
     */
    private final PhotoTaskUploadThread photoTaskUploadThread = new PhotoTaskUploadThread();

    /**
     * Every 50 ms, first retires finished tasks. It then starts the first BEGIN task only if no
     * task in UPLOADING_TASK_LIST is UPLOADING, uploads are not paused, and the list is not empty.
     * So at most one task is started per tick, and none while another is uploading.
     */
    private static class PhotoTaskUploadThread extends Thread {
        @Override
        public void run() {
            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    TimeUnit.MILLISECONDS.sleep(50);
                    // 检查转移队列
                    checkAndRemoveUploadedTask();
                    // 获取上传中任务数量
                    int uploadingTaskCount = getUploadingTaskCount();
                    // 如果并没有正在转移中的任务，且转移功能现在开启
                    if (uploadingTaskCount < 1 && !AlbumCameraManager.uploadPaused && !AlbumCameraManager.UPLOADING_TASK_LIST.isEmpty()) {
                        // 获取并处理
                        getAndHandleUploadTask();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * 检查转移队列并移除已成功或失败的任务
         */
        private void checkAndRemoveUploadedTask() {
            // 取出队列中所有已结束的任务
            List<PhotoTaskInfo> uploadedTaskInfoList = AlbumCameraManager.UPLOADING_TASK_LIST.stream()
                    .map(AlbumCameraManager.UPLOAD_TASK_MAP::get)
                    .filter(Objects::nonNull)
                    .filter(photoTaskInfo -> photoTaskInfo.getUploadStatus() == PhotoUploadStatus.SUCCESSFUL || photoTaskInfo.getUploadStatus() == PhotoUploadStatus.FAILED)
                    .collect(Collectors.toList());
            // Finished means SUCCESSFUL or FAILED. IDs whose task is missing from UPLOAD_TASK_MAP
            // are skipped. Progress is notified only when at least one task finished.
            if (!uploadedTaskInfoList.isEmpty()) {
                uploadedTaskInfoList.forEach(AlbumCameraManager::onPhotoTaskIdExchange);
                AlbumCameraManager.onTaskListDebug("checkAndRemoveUploadedTask");
                // 触发传递进度更新
                AlbumCameraManager.onUploadTaskProgressNotify(true);
            }
        }

        /**
         * 获取上传中任务数量
         */
        private int getUploadingTaskCount() {
            // Counts only UPLOADING tasks, not BEGIN ones. With one BEGIN task and none UPLOADING,
            // the count is 0 and a start is allowed.
            return (int) AlbumCameraManager.UPLOADING_TASK_LIST.stream()
                    .map(AlbumCameraManager.UPLOAD_TASK_MAP::get)
                    .filter(Objects::nonNull)
                    .filter(photoTaskInfo -> photoTaskInfo.getUploadStatus() == PhotoUploadStatus.UPLOADING)
                    .count();
        }

        /**
         * 获取并处理上传
         */
        private void getAndHandleUploadTask() {
            // 获取任务并启动上传
            AlbumCameraManager.UPLOADING_TASK_LIST.stream()
                    .map(AlbumCameraManager.UPLOAD_TASK_MAP::get)
                    .filter(Objects::nonNull)
                    .filter(photoTaskInfo -> photoTaskInfo.getUploadStatus() == PhotoUploadStatus.BEGIN)
                    .findFirst().
                    ifPresent(PhotoTaskInfo::uploadPhoto);
        }
    }

}
