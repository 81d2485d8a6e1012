/*
 * Keeps the upload queue for album photos taken from a connected PTP camera or from phone file
 * paths, all in static state shared across threads. UPLOAD_TASK_MAP holds every known task by task
 * id, WAITING_TASK_MAP holds tasks queued for reading or upload, and four id lists (cached,
 * uploading, successful, failed) sort task ids by status, with onPhotoTaskIdExchange moving an id
 * between them whenever a task's status changes. onAlbumInfoUpdate picks the album and loads its
 * history from SQLite on a background thread. Each change ends in onUploadTaskProgressNotify,
 * which sends the counts and the float-window image, and onCameraUploadRecodeGot then sends the
 * camera's photo lists with an uploaded flag per photo.
 */
package com.rallerel.utime.album;

import android.os.VibrationEffect;
import android.os.Vibrator;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.R;
import com.rallerel.utime.aliyun.MyOssClient;
import com.rallerel.utime.fw.FloatWindowNode;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.CameraStorageInfo;
import com.rallerel.utime.ptp.CameraUtil;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.rn.UTAlbumCameraModule;
import com.rallerel.utime.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public final class AlbumCameraManager {

    /**
     * Last image resource id sent to the float window; 0 means none yet, and showFloatWindow keeps
     * the last non-zero value when passed 0.
     */
    private static final AtomicInteger FLOAT_WINDOW_IMAGE = new AtomicInteger(0);

    private static final String FLOAT_WINDOW_TAG = "ALBUM_PHOTO_UPLOAD";

    /**
     * Album whose tasks fill the lists; null until the first onAlbumInfoUpdate and again after
     * uploadInfoClear.
     */
    private static String currentAlbumId = null;
    private static String currentTitle = null;
    /**
     * False while queryUploadRecode is loading history; onCameraUploadRecodeGot does nothing until
     * it is true again.
     */
    private static boolean isUploadRecodeGot = true;

    /**
     * Holds object ids, not handlers: the ids of every task in UPLOAD_TASK_MAP, whatever its
     * status, whose device serial matches the connected camera. It is rebuilt from scratch by
     * updateUploadedObjectHandlerSet.
     */
    static final Set<String> UPLOADED_OBJECT_HANDLER_SET = ConcurrentHashMap.newKeySet();
    /**
     * Object handlers requested by loadPhotos; while it has any entry, loadPhotos refuses with
     * LOADING.
     */
    static final LinkedHashMap<Integer, LoadTaskInfo> LOADING_TASK_MAP = new LinkedHashMap<>();

    /**
     * Set only for the span of onAlbumUploadPause; a call that finds it set returns an empty
     * result.
     */
    static boolean uploadPausing = false;

    /**
     * Set true by a pause and cleared by the open and re-upload calls.
     */
    static boolean uploadPaused = false;

    /**
     * Counter for renumbering cached tasks 1, 2, 3…; every renumbering first resets it to 0.
     */
    static final AtomicInteger CACHE_SORT_INDEX = new AtomicInteger(0);

    /**
     * Raised once per completed pause and returned as cacheNotifyIndex; a skipped pause returns -1
     * instead.
     */
    static final AtomicInteger CACHE_NOTIFY_INDEX = new AtomicInteger(0);

    /**
     * Dropped to null by onUploadTaskProgressNotify once nothing is waiting or uploading.
     */
    static MyOssClient myOssClient = null;

    /**
     * Keyed by camera object id, or by file name for phone tasks; a synchronized map that keeps
     * insertion order.
     */
    static final Map<String, PhotoTaskInfo> WAITING_TASK_MAP = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Ids of cached tasks, kept in cacheIndex order by the renumbering in queryUploadRecode and
     * onAlbumUploadPause.
     */
    static final CopyOnWriteArrayList<String> CACHED_TASK_LIST = new CopyOnWriteArrayList<>();

    /**
     * Ids of tasks in BEGIN or UPLOADING status, appended at the end by onPhotoTaskIdExchange.
     */
    static final CopyOnWriteArrayList<String> UPLOADING_TASK_LIST = new CopyOnWriteArrayList<>();

    /**
     * Newest first: onPhotoTaskIdExchange inserts new ids at index 0.
     */
    static final CopyOnWriteArrayList<String> SUCCESSFUL_TASK_LIST = new CopyOnWriteArrayList<>();

    /**
     * Newest first, like the successful list; onAlbumUploadPause also prepends cancelled tasks
     * here.
     */
    static final CopyOnWriteArrayList<String> FAILED_TASK_LIST = new CopyOnWriteArrayList<>();

    /**
     * Every task known in memory, keyed by task id; the lists only hold ids, and readers drop ids
     * not found here.
     */
    static final ConcurrentHashMap<String, PhotoTaskInfo> UPLOAD_TASK_MAP = new ConcurrentHashMap<>(128);

    /**
     * Returns false only when switching to a different album while any task is waiting or
     * uploading; for example, with a photo of album A uploading, a call for album B leaves all
     * state unchanged. The same album only refreshes the title and resends progress and camera
     * sync. A first album or an idle switch adopts the album and reloads its history.
     */
    static boolean onAlbumInfoUpdate(String albumId, String title) {
        if (currentAlbumId == null) {
            AlbumCameraManager.currentAlbumId = albumId;
            AlbumCameraManager.currentTitle = title;
            //新的相册，首次进入，将当前相册的上传历史记录放入队列
            queryUploadRecode();
            return true;
        }
        if (currentAlbumId.equals(albumId)) {
            AlbumCameraManager.currentTitle = title;
            AlbumCameraManager.onUploadTaskProgressNotify(false);
            AlbumCameraManager.onCameraUploadRecodeGot();
            return true;
        }
        // WAITING_TASK_MAP is empty here, so clearing the lists below cannot strand a queued task.
        if (WAITING_TASK_MAP.isEmpty() && UPLOADING_TASK_LIST.isEmpty()) {
            AlbumCameraManager.currentAlbumId = albumId;
            AlbumCameraManager.currentTitle = title;

            // Clearing before the query keeps the old album's history from mixing into the new
            // one's lists.
            CACHED_TASK_LIST.clear();
            UPLOADING_TASK_LIST.clear();
            SUCCESSFUL_TASK_LIST.clear();
            FAILED_TASK_LIST.clear();
            UPLOAD_TASK_MAP.clear();

            UPLOADED_OBJECT_HANDLER_SET.clear();

            //将当前相册的上传历史记录放入队列
            queryUploadRecode();
            return true;
        }
        return false;
    }

    /**
     * Runs on COMMON_THREAD and reads currentAlbumId when the task runs, not when it is queued.
     * Each record is reset with onHistoryRecodeReset and stored in UPLOAD_TASK_MAP. The records
     * are then sorted newest update time first and grouped by status; each group list keeps that
     * order.
     */
    private static void queryUploadRecode() {
        isUploadRecodeGot = false;
        MainThread.COMMON_THREAD.execute(() -> {
            final List<PhotoTaskInfo> infoList = UploadSqliteManager.selectByAlbumId(currentAlbumId);
            // The peeks fire for every record, because the sort and the collect consume the whole
            // stream.
            infoList.stream()
                    .peek(PhotoTaskInfo::onHistoryRecodeReset)
                    .peek(info -> UPLOAD_TASK_MAP.put(info.getTaskId(), info))
                    .sorted(Comparator.comparingLong(PhotoTaskInfo::getUpdateTime).reversed())
                    .collect(Collectors.groupingBy(PhotoTaskInfo::getUploadStatus))
                    .forEach((uploadStatus, list) -> {
                        // Groups whose status after the reset is none of these three cases get
                        // their tasks into UPLOAD_TASK_MAP only, with no list entry.
                        switch (uploadStatus) {
                            case SUCCESSFUL -> {
                                list.forEach(info -> SUCCESSFUL_TASK_LIST.add(info.getTaskId()));
                                MainLog.getInstance()
                                        .save(new MainLog.LogMap("PTP", "queryUploadSuccessful")
                                                .put("list", SUCCESSFUL_TASK_LIST));
                            }
                            case FAILED -> {
                                list.forEach(info -> FAILED_TASK_LIST.add(info.getTaskId()));
                                MainLog.getInstance()
                                        .save(new MainLog.LogMap("PTP", "queryUploadFailed")
                                                .put("list", FAILED_TASK_LIST));
                            }
                            // Waiting records become cached ones, not queued uploads, renumbered
                            // by their stored cacheIndex: stored 4, 9, 12 become 1, 2, 3 and are
                            // appended in that order.
                            case WAITING -> {
                                CACHE_SORT_INDEX.set(0);
                                list.stream()
                                        .sorted(Comparator.comparing(PhotoTaskInfo::getCacheIndex))
                                        .peek(info -> info.setCacheIndex(CACHE_SORT_INDEX.incrementAndGet()))
                                        .forEach(info -> CACHED_TASK_LIST.add(info.getTaskId()));
                                MainLog.getInstance()
                                        .save(new MainLog.LogMap("PTP", "queryUploadWaiting")
                                                .put("list", CACHED_TASK_LIST));
                            }
                        }
                    });
            // Set before the two calls below, so onCameraUploadRecodeGot gets past its check.
            isUploadRecodeGot = true;

            AlbumCameraManager.onUploadTaskProgressNotify(false);
            AlbumCameraManager.onCameraUploadRecodeGot();
        });
    }

    /**
     * The float window shows the uploaded image once WAITING_TASK_MAP and UPLOADING_TASK_LIST are
     * both empty, even if cached or failed tasks remain. Only then can it vibrate, and only when
     * vibrate is true.
     */
    static void onUploadTaskProgressNotify(boolean vibrate) {
        final WritableMap params = Arguments.createMap();
        params.putInt("cached", CACHED_TASK_LIST.size());
        params.putInt("uploading", UPLOADING_TASK_LIST.size());
        params.putInt("successful", SUCCESSFUL_TASK_LIST.size());
        params.putInt("failed", FAILED_TASK_LIST.size());
        MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.ALBUM, MainMessage.MessageType.ALBUM_ON_UPLOAD_TASK_UPDATE, params);

        if (WAITING_TASK_MAP.isEmpty() && UPLOADING_TASK_LIST.isEmpty()) {
            if (vibrate) {
                vibrate();
            }
            myOssClient = null;
            AlbumCameraManager.showFloatWindow(R.mipmap.photo_uploaded);
        } else {
            AlbumCameraManager.showFloatWindow(R.mipmap.photo_uploading);
        }
    }

    /**
     * Sends one entry per storage with its JPG and RAW photos; handlers whose PhotoObjectInfo is
     * not yet in the camera's photo map are left out. Nothing is sent while history is loading or
     * no camera is connected.
     */
    static void onCameraUploadRecodeGot() {
        final Camera camera = CameraService.getCamera();
        if (isUploadRecodeGot && camera != null) {
            // Rebuilt first, so the uploaded flags reflect the current UPLOAD_TASK_MAP.
            updateUploadedObjectHandlerSet();
            final WritableArray array = Arguments.createArray();
            camera.getStorageInfoMap()
                    .forEach((storageId, storageInfo) -> {
                        final WritableArray jpgArr = Arguments.createArray();
                        final WritableArray rawArr = Arguments.createArray();

                        storageInfo.getJpgObjectHandlerList()
                                .stream()
                                .map(objectHandler -> camera.getPhotoObjectMap().get(objectHandler))
                                .filter(Objects::nonNull)
                                .forEach(objectInfo -> {
                                    final WritableMap photoMap = Arguments.createMap();
                                    photoMap.putInt("objectHandler", objectInfo.objectHandler);
                                    photoMap.putString("objectId", objectInfo.getObjectId());
                                    // True when any task for this camera serial, in any status,
                                    // has the same object id.
                                    photoMap.putBoolean("uploaded", UPLOADED_OBJECT_HANDLER_SET.contains(objectInfo.getObjectId()));
                                    photoMap.putString("captureDate", objectInfo.captureDateStr);
                                    jpgArr.pushMap(photoMap);
                                });
                        storageInfo.getRawObjectHandlerList()
                                .stream()
                                .map(objectHandler -> camera.getPhotoObjectMap().get(objectHandler))
                                .filter(Objects::nonNull)
                                .forEach(objectInfo -> {
                                    final WritableMap photoMap = Arguments.createMap();
                                    photoMap.putInt("objectHandler", objectInfo.objectHandler);
                                    photoMap.putString("objectId", objectInfo.getObjectId());
                                    photoMap.putBoolean("uploaded", UPLOADED_OBJECT_HANDLER_SET.contains(objectInfo.getObjectId()));
                                    photoMap.putString("captureDate", objectInfo.captureDateStr);
                                    rawArr.pushMap(photoMap);
                                });

                        final WritableMap map = Arguments.createMap();
                        map.putInt("storageId", storageId);
                        map.putArray("jpgObjectHandlers", jpgArr);
                        map.putArray("rawObjectHandlers", rawArr);
                        array.pushMap(map);
                    });

            MainLog.getInstance().save(new MainLog.LogMap("PTP", "ALBUM_ON_CAMERA_OBJECT_HANDLER_SYNC"));
            MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.ALBUM, MainMessage.MessageType.ALBUM_ON_CAMERA_OBJECT_HANDLER_SYNC, array);
        }
    }

    /**
     * Clears the set and then refills it. Without a camera it stays empty, and phone tasks, whose
     * serial is "myPhone", never match a camera serial unless the camera reports that same string.
     */
    private static void updateUploadedObjectHandlerSet() {
        var uploadHandlerSet = AlbumCameraManager.UPLOADED_OBJECT_HANDLER_SET;
        uploadHandlerSet.clear();
        final Camera camera = CameraService.getCamera();
        if (camera != null) {
            AlbumCameraManager.UPLOAD_TASK_MAP.values().stream()
                    .filter(info -> info.getDeviceSerial().equals(camera.getDeviceInfo().mSerialNumber))
                    .map(PhotoTaskInfo::getObjectId)
                    .forEach(uploadHandlerSet::add);
        }
    }

    /**
     * Runs on the caller's thread and sets currentAlbumId without clearing the lists. It returns
     * DISCONNECT without a camera, otherwise SUCCESSFUL. An exception on one handler is printed
     * and the loop moves on to the next.
     */
    static String onAlbumCameraUploadTaskOpen(Camera.ConnectType connect,
                                              boolean onlyCache,
                                              String albumId,
                                              String labelId,
                                              ReadableArray objectHandlers,
                                              int priority) {
        AlbumCameraManager.uploadPaused = false;
        final Camera camera = CameraService.getCamera();
        if (camera == null) {
            return "DISCONNECT";
        }
        AlbumCameraManager.currentAlbumId = albumId;
        final String deviceSerial = camera.getDeviceInfo().mSerialNumber;
        for (int i = 0; i < objectHandlers.size(); i++) {
            try {
                final int objectHandler = objectHandlers.getInt(i);
                final PhotoObjectInfo objectInfo = camera.getPhotoObjectMap().get(objectHandler);
                // The handler's photo info is not read yet, so no task is made for it on this
                // call.
                if (objectInfo == null) {
                    //尚未读取到相机中的照片信息，跳过
                    TimeUnit.MILLISECONDS.sleep(1);
                } else {
                    // Null means an existing task was updated or reported as duplicate, so nothing
                    // new is queued.
                    final PhotoTaskInfo task = AlbumCameraManager.checkExistedTask(connect, onlyCache, albumId, labelId, deviceSerial, objectHandler, objectInfo, priority);
                    if (task != null) {
                        // If the info already has an originPath, the task is filled and stored
                        // now; otherwise it waits in WAITING_TASK_MAP for onUploadObjectGot to do
                        // the same.
                        if (objectInfo.originPath != null) {
                            task.onPhotoFileGot(objectInfo.mFilename,
                                    objectInfo.thumbPath,
                                    objectInfo.originPath,
                                    objectInfo.mImagePixWidth,
                                    objectInfo.mImagePixHeight);
                            UploadSqliteManager.insert(task);
                        }
                        AlbumCameraManager.UPLOAD_TASK_MAP.put(task.getTaskId(), task);
                        AlbumCameraManager.WAITING_TASK_MAP.put(objectInfo.getObjectId(), task);
                    }
                    TimeUnit.MILLISECONDS.sleep(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlbumCameraManager.onUploadTaskProgressNotify(false);
        AlbumCameraManager.onTaskListDebug("onAlbumCameraUploadTaskOpen");
        // Rebuilt last, so the photos just queued are reported as uploaded in the next camera
        // sync.
        AlbumCameraManager.updateUploadedObjectHandlerSet();
        return "SUCCESSFUL";
    }

    /**
     * Matches an existing task by device serial and object id. It returns a new task only when
     * none matches; otherwise it returns null after updating or reporting the existing task.
     * Existing tasks in successful or uploading state are left as they are.
     */
    private static PhotoTaskInfo checkExistedTask(Camera.ConnectType connect,
                                                  boolean onlyCache,
                                                  String albumId,
                                                  String labelId,
                                                  String deviceSerial,
                                                  int objectHandler,
                                                  PhotoObjectInfo objectInfo, int priority) {
        final PhotoTaskInfo existed = AlbumCameraManager.UPLOAD_TASK_MAP.values().stream()
                .filter(info -> info.getDeviceSerial().equals(deviceSerial))
                .filter(info -> Objects.equals(info.getObjectId(), objectInfo.getObjectId()))
                .findFirst()
                .orElse(null);
        if (existed == null) {
            return new PhotoTaskInfo(connect, null, onlyCache, albumId, labelId, deviceSerial, objectHandler, objectInfo.getObjectId(), priority);
        }
        // Same photo under another handler: for example, a task made for handler 5 asked again as
        // handler 7 is reported DUPLICATE with objectHandler 7, and nothing changes.
        if (objectHandler != existed.getObjectHandler()) {
            final WritableMap params = existed.buildNotifyMap();
            params.putInt("objectHandler", objectHandler);
            params.putString("res", "DUPLICATE");

            final UTAlbumCameraModule rnModule = UTAlbumCameraModule.getInstance();
            if (rnModule != null) {
                // If no RN module instance exists, the duplicate report is dropped.
                rnModule.onUploadTaskNotify(MainMessage.MessageType.ALBUM_ON_OBJECT_CACHED.getRnEventType(), params);
            }
            return null;
        }
        // Still queued, so only its label and cache flag are updated in place.
        if (AlbumCameraManager.WAITING_TASK_MAP.containsKey(objectInfo.getObjectId())) {
            existed.setLabelId(labelId);
            existed.setOnlyCache(onlyCache);
            //在等待上传~
        } else if (AlbumCameraManager.CACHED_TASK_LIST.contains(existed.getTaskId())) {
            // A cache-only request for an already cached photo just relabels it; a request to
            // upload resumes it and moves its id by its new status.
            if (onlyCache) {
                existed.setLabelId(labelId);
                //已缓存，不需重复缓存
            } else {
                existed.onUploadResume(labelId);
                AlbumCameraManager.onPhotoTaskIdExchange(existed);
            }
        } else if (AlbumCameraManager.FAILED_TASK_LIST.contains(existed.getTaskId())) {
            existed.onUploadResume(labelId);
            AlbumCameraManager.onPhotoTaskIdExchange(existed);
        }
        return null;
    }

    /**
     * Tasks are made on COMMON_THREAD, so SUCCESSFUL returns before any exists. The last path
     * segment, e.g. "a.jpg" from "/sdcard/DCIM/a.jpg", is both the object id and the
     * WAITING_TASK_MAP key. There is no duplicate check, so a later path with the same file name
     * replaces the earlier WAITING_TASK_MAP entry while both stay in UPLOAD_TASK_MAP.
     */
    static String onAlbumPhoneUploadTaskOpen(boolean onlyCache, String albumId, String labelId, ReadableArray paths, int priority) {
        AlbumCameraManager.uploadPaused = false;
        MainThread.COMMON_THREAD.execute(() -> {
            for (int i = 0; i < paths.size(); i++) {
                try {
                    final String path = paths.getString(i);
                    final String[] split = path.split("/");
                    final String name = split[split.length - 1];
                    final PhotoTaskInfo task = new PhotoTaskInfo(Camera.ConnectType.PHONE, null, onlyCache, albumId, labelId, "myPhone", 0, name, priority);
                    task.setPhoneOriginalPath(path);
                    UploadSqliteManager.insert(task);
                    AlbumCameraManager.UPLOAD_TASK_MAP.put(task.getTaskId(), task);
                    AlbumCameraManager.WAITING_TASK_MAP.put(name, task);
                    TimeUnit.MILLISECONDS.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs before the background loop, so the logged sizes may not include these tasks.
        AlbumCameraManager.onTaskListDebug("onAlbumPhoneUploadTaskOpen");
        return "SUCCESSFUL";
    }

    /**
     * Synchronized on the class, like onPhotoTaskIdExchange, so a pause and a status move do not
     * interleave. Each uploading task is cancelled, and those whose onUploadCancel returns true
     * are sorted by their new status.
     */
    static synchronized WritableMap onAlbumUploadPause() {
        MainLog.getInstance()
                .save(new MainLog.LogMap("PTP", "onAlbumUploadPause.1")
                        .put("uploadPausing", AlbumCameraManager.uploadPausing)
                        .put("uploadPaused", AlbumCameraManager.uploadPaused)
                );
        final WritableMap params = Arguments.createMap();

        if (AlbumCameraManager.uploadPausing) {
            params.putArray("cachedArr", Arguments.createArray());
            params.putInt("cacheNotifyIndex", -1);
            return params;
        }

        AlbumCameraManager.uploadPausing = true;
        AlbumCameraManager.uploadPaused = true;

        final WritableArray cachedArr = Arguments.createArray();

        // Snapshot, then clear, so uploading ids are gone from the list before their tasks are
        // cancelled. Tasks whose cancel returns false keep only their UPLOAD_TASK_MAP entry.
        final List<String> uploadingList = new ArrayList<>(UPLOADING_TASK_LIST);
        UPLOADING_TASK_LIST.clear();

        uploadingList.stream()
                .map(UPLOAD_TASK_MAP::get)
                .filter(Objects::nonNull)
                .filter(PhotoTaskInfo::onUploadCancel)
                .collect(Collectors.groupingBy(PhotoTaskInfo::getUploadStatus))
                .forEach((uploadStatus, list) -> {
                    switch (uploadStatus) {
                        // Prepends the new failed ids as one block in their order, skipping ids
                        // already in the list, and saves and notifies each.
                        case FAILED -> AlbumCameraManager.FAILED_TASK_LIST.addAll(0, list.stream()
                                .filter(info -> !AlbumCameraManager.FAILED_TASK_LIST.contains(info.getTaskId()))
                                .peek(UploadSqliteManager::update)
                                .peek(PhotoTaskInfo::onUploadNotify)
                                .map(PhotoTaskInfo::getTaskId)
                                .collect(Collectors.toList())
                        );
                        // Cancelled ids go ahead of the existing cached ids, and distinct keeps
                        // the first copy: cancelled t5, t6 with cached t2, t5 gives t5, t6, t2,
                        // renumbered 1, 2, 3 and saved.
                        case WAITING -> {
                            final List<String> taskIdList = list.stream()
                                    .map(PhotoTaskInfo::getTaskId)
                                    .collect(Collectors.toList());

                            taskIdList.addAll(CACHED_TASK_LIST);

                            CACHED_TASK_LIST.clear();
                            final List<String> uploadingTaskIdList = taskIdList.stream().distinct().collect(Collectors.toList());
                            CACHED_TASK_LIST.addAll(uploadingTaskIdList);

                            CACHE_SORT_INDEX.set(0);
                            // cachedArr gets the whole cached list, but only when some task came
                            // back as WAITING; otherwise it stays empty.
                            CACHED_TASK_LIST.stream()
                                    .map(AlbumCameraManager.UPLOAD_TASK_MAP::get)
                                    .filter(Objects::nonNull)
                                    .peek(info -> info.setCacheIndex(CACHE_SORT_INDEX.incrementAndGet()))
                                    .peek(UploadSqliteManager::update)
                                    .map(PhotoTaskInfo::buildNotifyMap)
                                    .forEach(cachedArr::pushMap);
                            MainLog.getInstance()
                                    .save(new MainLog.LogMap("PTP", "onAlbumUploadPause.1")
                                            .put("CACHED_TASK_LIST", CACHED_TASK_LIST.size())
                                    );
                        }
                    }
                });

        AlbumCameraManager.onUploadTaskProgressNotify(false);
        AlbumCameraManager.onTaskListDebug("onAlbumUploadPause");

        params.putArray("cachedArr", cachedArr);
        params.putInt("cacheNotifyIndex", CACHE_NOTIFY_INDEX.incrementAndGet());

        AlbumCameraManager.uploadPausing = false;
        return params;
    }

    /**
     * Ids missing from UPLOAD_TASK_MAP are skipped; each found task is resumed with the new label
     * and its id moved by its resulting status.
     */
    static void onAlbumReUpload(String albumId, String labelId, ReadableArray taskIds) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onAlbumReUpload").put("time", System.currentTimeMillis()));
        for (int i = 0; i < taskIds.size(); i++) {
            final String taskId = taskIds.getString(i);
            final PhotoTaskInfo task = AlbumCameraManager.UPLOAD_TASK_MAP.get(taskId);
            if (task != null) {
                task.onUploadResume(labelId);
                AlbumCameraManager.onPhotoTaskIdExchange(task);
            }
        }
        AlbumCameraManager.uploadPaused = false;
        AlbumCameraManager.onUploadTaskProgressNotify(false);
        AlbumCameraManager.onTaskListDebug("onAlbumReUpload");
    }

    /**
     * The status string picks which list the ids leave. Any other value, such as an uploading
     * status, removes the task from the map and its files but leaves its id in its list.
     */
    static void onAlbumUploadDelete(String status, ReadableArray taskIds) {
        final List<String> taskIdList = new ArrayList<>();
        for (int i = 0; i < taskIds.size(); i++) {
            final String taskId = taskIds.getString(i);
            taskIdList.add(taskId);
            final PhotoTaskInfo task = AlbumCameraManager.UPLOAD_TASK_MAP.get(taskId);
            if (task != null) {
                AlbumCameraManager.UPLOAD_TASK_MAP.remove(taskId);
                switch (status) {
                    case "CACHED" -> AlbumCameraManager.CACHED_TASK_LIST.remove(taskId);
                    case "FAILED" -> AlbumCameraManager.FAILED_TASK_LIST.remove(taskId);
                    case "SUCCESSFUL" -> AlbumCameraManager.SUCCESSFUL_TASK_LIST.remove(taskId);
                }
                task.cacheFileDelete(true, true, true);
            }
        }
        // Every given id is deleted from SQLite, including ids with no task in memory.
        UploadSqliteManager.deleteByIds(taskIdList);
        AlbumCameraManager.onUploadTaskProgressNotify(false);
        // Rebuilt so the deleted photos no longer show as uploaded.
        AlbumCameraManager.updateUploadedObjectHandlerSet();
        AlbumCameraManager.onTaskListDebug("onAlbumUploadDelete");
    }

    /**
     * Size of this album's cache directory as computed by FileUtil.getDirSize.
     */
    static long getAlbumCacheSize(String albumId) {
        return FileUtil.getDirSize(CameraUtil.getUserAlbumCacheDir(albumId), 0);
    }

    /**
     * Returns null on success, otherwise a message for the user. It refuses while anything is
     * waiting or uploading, or while a camera is connected.
     */
    static String clearAlbumCache(String albumId) {
        if (!AlbumCameraManager.WAITING_TASK_MAP.isEmpty() || !AlbumCameraManager.UPLOADING_TASK_LIST.isEmpty()) {
            return "当前照片正在上传中，请等待上传完成后再试！";
        }
        if (CameraService.getCamera() != null) {
            return "当前相机正在连接中，请断开相机后再试！";
        }

        //清除内存中的上传记录等信息
        uploadInfoClear();
        //删除相关上传记录
        boolean sqlRes = UploadSqliteManager.deleteByUserAlbumId(albumId);
        // Files are deleted only after the records are gone.
        if (sqlRes) {
            //删除相册中的缓存照片
            FileUtil.deleteAll(CameraUtil.getUserAlbumCacheDir(albumId), (file) -> true);
            return null;
        }
        return "清除失败，请稍后重试！";
    }

    /**
     * Pages through one storage's JPG handlers, at most 20 per call, starting after
     * lastObjectHandler; 0, or a handler not in the list, starts from the top. For example, [10,
     * 11, 12, 13] reversed is [13, 12, 11, 10], and lastObjectHandler 12 gives a start index of 1
     * + 1 = 2, so 11 and 10 are loaded.
     */
    static String loadPhotos(int storageId, int lastObjectHandler, boolean all, boolean reverse, String targetCaptureDate) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "loadPhotos")
                .put("lastObjectHandler", lastObjectHandler)
                .put("reverse", reverse)
                .put("captureDate", targetCaptureDate)
        );
        if (!AlbumCameraManager.LOADING_TASK_MAP.isEmpty()) {
            return "LOADING";
        }
        final Camera camera = CameraService.getCamera();
        if (camera == null) {
            return "DISCONNECT";
        }
        final CameraStorageInfo storageInfo = camera.getStorageInfoMap().get(storageId);
        if (storageInfo == null) {
            return "DISCONNECT";
        }
        final List<Integer> objectHandlerList = new ArrayList<>(storageInfo.getJpgObjectHandlerList());
        if (reverse) {
            Collections.reverse(objectHandlerList);
        }

        int loadSkipIndex = 0;
        if (lastObjectHandler != 0) {
            loadSkipIndex = objectHandlerList.indexOf(lastObjectHandler) + 1;
        }
        final List<Integer> loadList = new ArrayList<>();
        for (int i = loadSkipIndex; i < objectHandlerList.size(); i++) {
            final int curObjectHandler = objectHandlerList.get(i);
            final PhotoObjectInfo photoObjectInfo = camera.getPhotoObjectMap().get(curObjectHandler);
            // An empty date means any date. With a date set, only photos whose info is known and
            // whose date matches pass the check.
            if ("".equals(targetCaptureDate) || (photoObjectInfo != null && targetCaptureDate.equals(photoObjectInfo.captureDateStr))) {
                // Handlers without info are always loaded, skipping the uploaded check; with all
                // false, photos already in UPLOADED_OBJECT_HANDLER_SET are skipped.
                if (photoObjectInfo != null) {
                    if (all) {
                        loadList.add(curObjectHandler);
                    } else if (!AlbumCameraManager.UPLOADED_OBJECT_HANDLER_SET.contains(photoObjectInfo.getObjectId())) {
                        loadList.add(curObjectHandler);
                    }
                } else {
                    loadList.add(curObjectHandler);
                }
                if (loadList.size() >= 20) {
                    break;
                }
            }
        }
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "loadPhotos")
                .put("lastObjectHandler", lastObjectHandler)
                .put("all", all)
                .put("reverse", reverse)
                .put("loadSkipIndex", loadSkipIndex)
                .put("loadList", loadList)
        );
        // NOT_ENOUGH means no handler past the start point matched.
        if (loadList.isEmpty()) {
            return "NOT_ENOUGH";
        }

        // Every handler is registered before the first getObject request is issued.
        loadList.forEach(objectHandler -> AlbumCameraManager.LOADING_TASK_MAP.put(objectHandler, new LoadTaskInfo(all, targetCaptureDate)));
        loadList.forEach(objectHandler -> camera.getObject(objectHandler, CameraAction.GetObjectOperation.LOAD));
        return "SUCCESSFUL";
    }

    /**
     * Requests the original file; does nothing without a camera.
     */
    static void getPhotoDetail(int objectHandler) {
        final Camera camera = CameraService.getCamera();
        if (camera != null) {
            camera.getObject(objectHandler, CameraAction.GetObjectOperation.ORIGIN);
        }
    }

    /**
     * Cached tasks are sorted by cacheIndex ascending, uploading tasks keep list order, and
     * successful and failed tasks are sorted by task id string descending. Ids with no task in
     * UPLOAD_TASK_MAP are dropped.
     */
    static WritableMap getUploadRecodes() {
        final WritableArray cachedArray = Arguments.createArray();
        CACHED_TASK_LIST.stream()
                .map(UPLOAD_TASK_MAP::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(PhotoTaskInfo::getCacheIndex))
                .map(PhotoTaskInfo::buildNotifyMap)
                .forEach(cachedArray::pushMap);

        final WritableArray uploadingArray = Arguments.createArray();
        UPLOADING_TASK_LIST.stream()
                .map(UPLOAD_TASK_MAP::get)
                .filter(Objects::nonNull)
                .map(PhotoTaskInfo::buildNotifyMap)
                .forEach(uploadingArray::pushMap);

        final WritableArray successfulArray = Arguments.createArray();
        SUCCESSFUL_TASK_LIST.stream()
                .map(UPLOAD_TASK_MAP::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(PhotoTaskInfo::getTaskId).reversed())
                .map(PhotoTaskInfo::buildNotifyMap)
                .forEach(successfulArray::pushMap);

        final WritableArray failedArray = Arguments.createArray();
        FAILED_TASK_LIST.stream()
                .map(UPLOAD_TASK_MAP::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(PhotoTaskInfo::getTaskId).reversed())
                .map(PhotoTaskInfo::buildNotifyMap)
                .forEach(failedArray::pushMap);

        final WritableMap params = Arguments.createMap();
        params.putArray("cached", cachedArray);
        params.putArray("uploading", uploadingArray);
        params.putArray("successful", successfulArray);
        params.putArray("failed", failedArray);
        return params;
    }

    //相机照片读取结果
    static void onUploadObjectGot(int objectHandler, boolean result, PhotoObjectInfo info) {
        // Results for objects with no waiting task are ignored; on success the task is filled and
        // stored in SQLite, otherwise it is marked failed with a message.
        if (info == null) {
            return;
        }
        final PhotoTaskInfo task = AlbumCameraManager.WAITING_TASK_MAP.get(info.getObjectId());
        if (task != null) {
            if (result) {
                task.onPhotoFileGot(info.mFilename, info.thumbPath, info.originPath, info.mImagePixWidth, info.mImagePixHeight);
                UploadSqliteManager.insert(task);
            } else {
                task.onPhotoFileGetFailed("读取相机内照片失败~");
            }
        }
    }

    /**
     * 604800000 ms = 7 × 24 × 3600 × 1000, i.e. 7 days. Every stored record last updated before
     * then loses its files and then its row; the in-memory lists are left untouched.
     */
    static void clearExpiredUploadRecode() {
        MainThread.COMMON_THREAD.execute(() -> {
            final long edgeTime = System.currentTimeMillis() - 604800000L;//7天前
            final List<String> taskIdList = UploadSqliteManager.selectAll()
                    .stream()
                    .filter(info -> info.getUpdateTime() < edgeTime)
                    .peek(info -> info.cacheFileDelete(true, true, true))
                    .map(PhotoTaskInfo::getTaskId)
                    .collect(Collectors.toList());
            UploadSqliteManager.deleteByIds(taskIdList);
        });
    }

    /**
     * Saves the task, then moves its id into the list matching its status, and notifies in every
     * case. Statuses other than the four below are only saved and notified. The contains checks
     * keep an id from appearing twice in its target list.
     */
    synchronized static void onPhotoTaskIdExchange(PhotoTaskInfo task) {
        UploadSqliteManager.update(task);
        switch (task.getUploadStatus()) {
            case BEGIN, UPLOADING -> {
                CACHED_TASK_LIST.remove(task.getTaskId());
                SUCCESSFUL_TASK_LIST.remove(task.getTaskId());
                FAILED_TASK_LIST.remove(task.getTaskId());
                if (!UPLOADING_TASK_LIST.contains(task.getTaskId())) {
                    UPLOADING_TASK_LIST.add(task.getTaskId());
                }
            }
            case SUCCESSFUL -> {
                CACHED_TASK_LIST.remove(task.getTaskId());
                UPLOADING_TASK_LIST.remove(task.getTaskId());
                FAILED_TASK_LIST.remove(task.getTaskId());
                if (!SUCCESSFUL_TASK_LIST.contains(task.getTaskId())) {
                    SUCCESSFUL_TASK_LIST.add(0, task.getTaskId());
                }
            }
            case FAILED -> {
                CACHED_TASK_LIST.remove(task.getTaskId());
                UPLOADING_TASK_LIST.remove(task.getTaskId());
                SUCCESSFUL_TASK_LIST.remove(task.getTaskId());
                if (!FAILED_TASK_LIST.contains(task.getTaskId())) {
                    FAILED_TASK_LIST.add(0, task.getTaskId());
                }
            }
        }
        task.onUploadNotify();
    }

    static String getUploadingAlbumId() {
        return currentAlbumId;
    }

    /**
     * Returns null unless an album is set and at least one task is uploading; waiting tasks alone
     * do not count.
     */
    static WritableMap getUploadingAlbumInfo() {
        if (currentAlbumId == null || UPLOADING_TASK_LIST.isEmpty()) {
            return null;
        }
        final WritableMap params = Arguments.createMap();
        params.putString("albumId", currentAlbumId);
        params.putString("title", currentTitle);
        return params;
    }

    /**
     * Same guards and null-on-success result as clearAlbumCache, but removes every record of the
     * user and the whole user cache directory.
     */
    static String clearUserCache() {
        if (!AlbumCameraManager.WAITING_TASK_MAP.isEmpty() || !AlbumCameraManager.UPLOADING_TASK_LIST.isEmpty()) {
            return "当前照片正在上传中，请等待上传完成后再试！";
        }
        if (CameraService.getCamera() != null) {
            return "当前相机正在连接中，请断开相机后再试！";
        }
        //清除内存中的上传记录等信息
        uploadInfoClear();
        //删除相关上传记录
        final boolean sqlRes = UploadSqliteManager.deleteByUser();
        if (sqlRes) {
            //删除用户的缓存照片
            FileUtil.deleteAll(CameraUtil.getUserCacheDir(), (file) -> true);
            return null;
        }
        return "清除失败，请稍后重试！";
    }

    /**
     * Leaves WAITING_TASK_MAP, LOADING_TASK_MAP and isUploadRecodeGot untouched; both callers
     * first require WAITING_TASK_MAP to be empty.
     */
    private static void uploadInfoClear() {
        currentAlbumId = null;
        currentTitle = null;
        CACHED_TASK_LIST.clear();
        UPLOADING_TASK_LIST.clear();
        SUCCESSFUL_TASK_LIST.clear();
        FAILED_TASK_LIST.clear();
        UPLOAD_TASK_MAP.clear();
        UPLOADED_OBJECT_HANDLER_SET.clear();
    }

    /**
     * Logs only sizes and the pause flag; the task contents are not logged.
     */
    static void onTaskListDebug(String position) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "taskListDebug")
                .put("position", position)
                .put("uploadPaused", AlbumCameraManager.uploadPaused)
                .put("UPLOAD_TASK_MAP", AlbumCameraManager.UPLOAD_TASK_MAP.size())
                .put("WAITING_TASK_MAP", AlbumCameraManager.WAITING_TASK_MAP.size())
                .put("CACHED_TASK_LIST", AlbumCameraManager.CACHED_TASK_LIST.size())
                .put("UPLOADING_TASK_LIST", AlbumCameraManager.UPLOADING_TASK_LIST.size())
                .put("SUCCESSFUL_TASK_LIST", AlbumCameraManager.SUCCESSFUL_TASK_LIST.size())
                .put("FAILED_TASK_LIST", AlbumCameraManager.FAILED_TASK_LIST.size())
        );
    }

    /**
     * Passing 0 resends the last image; nothing is sent until some non-zero id has been stored.
     */
    private static void showFloatWindow(int imageSource) {
        if (imageSource != 0) {
            AlbumCameraManager.FLOAT_WINDOW_IMAGE.set(imageSource);
        }
        if (AlbumCameraManager.FLOAT_WINDOW_IMAGE.get() == 0) {
            return;
        }
        final FloatWindowNode node = new FloatWindowNode();
        node.tag = AlbumCameraManager.FLOAT_WINDOW_TAG;
        node.imageSourceId = AlbumCameraManager.FLOAT_WINDOW_IMAGE.get();
        MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.SYS, MainMessage.MessageType.SYS_UPDATE_FLOAT_WINDOW_IMAGE, node);
    }

    /**
     * Nothing in this class assigns it, and vibrate does nothing while it is null.
     */
    static Vibrator vibrator = null;

    /**
     * 震动一次
     */
    public static void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // One buzz of 1000 ms at amplitude 200 on the Android scale of 1 to 255.
            vibrator.vibrate(VibrationEffect.createOneShot(1000, 200));
        }
    }

}
