package com.kp.core.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.kp.core.AppConfig;
import com.kp.core.CameraHelper;
import com.kp.core.model.DeviceInfo;
import com.rallerel.utime.MainApplication;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.aliyun.FileUse;
import com.rallerel.utime.aliyun.MyOssClient;
import com.rallerel.utime.aliyun.OssService;
import com.rallerel.utime.rn.UTUploadModule;
import com.rallerel.utime.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * What the camera library and the React Native modules share: the JS events, the album folders,
 * batch caching of phone files and the upload queue.
 */
public class CommonUtil {

    /**
     * The one batch that is running or ran last (camera originals or phone files).
     */
    public static volatile BatchTaskStatistics taskStatistics;

    private static ReactApplicationContext reactContext;

    /** Batches of phone files by task id, so that they can be stopped. */
    private static final Map<String, BatchTaskStatistics> pathTasks = new HashMap<>();

    private static final ThreadPoolExecutor UPLOAD_EXECUTOR = new ThreadPoolExecutor(AppConfig.Album.UPLOAD_LIMIT,
            AppConfig.Album.UPLOAD_LIMIT, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
    private static final Map<String, UploadToOssTask> waitingUploads = new LinkedHashMap<>();
    private static int runningUploads;
    private static String uploadUid;
    private static final Map<String, MyOssClient> ossClients = new HashMap<>();

    public static void initialize(ReactApplicationContext context) {
        reactContext = context;
        CameraHelper.context = context;
    }

    /**
     * An event to JS; dropped while the JS bridge is not running.
     */
    public static void sendEvent(String eventName, WritableMap params) {
        ReactApplicationContext context = reactContext;
        if (context == null || !context.hasCatalystInstance()) {
            return;
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * USB_STATUS to JS. status: 0 detached, 1 seen, 2 asking permission, 3 granted, 4 init,
     * 5 session open, 6 ready, 99 error (info says why).
     */
    public static void newNotifyUsbStatus(int status, String info, DeviceInfo deviceInfo) {
        WritableMap map = Arguments.createMap();
        map.putInt("status", status);
        map.putString("info", info);
        if (deviceInfo != null) {
            WritableMap device = Arguments.createMap();
            device.putString("manufacturer", deviceInfo.mManufacturer);
            device.putString("model", deviceInfo.mModel);
            device.putString("serialNumber", deviceInfo.mSerialNumber);
            device.putString("deviceVersion", deviceInfo.mDeviceVersion);
            map.putMap("deviceInfo", device);
        }
        sendEvent("USB_STATUS", map);
    }

    /**
     * BATCH_CACHE to JS: the progress of the current batch.
     */
    public static void notifyBatchCache() {
        BatchTaskStatistics statistics = taskStatistics;
        if (statistics == null) {
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putString("albumId", statistics.userdata);
        map.putInt("totalNum", statistics.totalNum);
        map.putInt("currentNum", statistics.currentNum);
        map.putInt("successNum", statistics.successNum);
        map.putInt("failNum", statistics.failNum);
        map.putInt("duplicateNum", statistics.duplicateNum);
        map.putInt("cancelNum", statistics.cancelNum);
        map.putBoolean("complete", statistics.complete);
        map.putBoolean("noSpace", statistics.noSpace);
        sendEvent("BATCH_CACHE", map);
    }

    private static String folder(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return path;
    }

    /**
     * The album's root folder, ending in "/": <app external files>/album/<albumId>/.
     */
    public static String getCacheRootByAlbumId(String albumId) {
        Context context = MainApplication.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return folder(base.getPath() + "/album/" + albumId + "/");
    }

    /** The album's cached originals. */
    public static String getCacheDir(String albumId) {
        return folder(getCacheRootByAlbumId(albumId) + "cache/");
    }

    public static String getCacheThumbRootByAlbumId(String albumId) {
        return folder(getCacheRootByAlbumId(albumId) + "thumb/");
    }

    /** Where originals are written while they arrive. */
    public static String getTempFolder(String albumId) {
        return folder(getCacheRootByAlbumId(albumId) + "temp/");
    }

    /** The FTP camera's home folder. */
    public static String getFtpDir(String albumId) {
        return folder(getCacheRootByAlbumId(albumId) + "ftp");
    }

    /** The folder of the JS side's SQLite databases. */
    public static String getSqliteDir() {
        return folder(MainApplication.getContext().getDatabasePath("db").getParent());
    }

    /** Deletes what the folder holds and keeps the folder. */
    public static void clearFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolder(file);
            }
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFolder(File folder) {
        clearFolder(folder);
        folder.delete();
    }

    public static long getFolderSize(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return folder.length();
        }
        long size = 0;
        for (File file : files) {
            size += getFolderSize(file);
        }
        return size;
    }

    /** Free bytes of the phone's data storage. */
    public static long getPhoneSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static WritableArray convertListToWritableArray(List<Integer> list) {
        WritableArray array = Arguments.createArray();
        for (Integer value : list) {
            array.pushInt(value);
        }
        return array;
    }

    /**
     * Moves a received photo (src) into the album cache dir. A file there with the same content
     * makes it a duplicate, which is dropped; a file with the same name but other content gives
     * the photo a free name "NAME_n.EXT". A file that is not a photo is dropped (a failure in a
     * batch). With userData the
     * photo belongs to the current batch, whose statistics are counted and sent to JS; without,
     * ORIGIN_SYNC tells JS that a photo landed (handle: its camera object, -2 for FTP).
     */
    public static void saveImageWithUniqueNameExt(String dir, String src, String userData, int handle) throws IOException {
        File source = new File(src);
        String name = source.getName();
        boolean batch = userData != null && taskStatistics != null;
        if (!AppConfig.Album.isSupportedFormat(name)) {
            source.delete();
            LogHelper.i("不支持的文件格式:" + name);
            if (batch) {
                taskStatistics.addFail();
                notifyBatchCache();
            }
            return;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File target = new File(dir, name);
        boolean duplicate = false;
        String md5 = null;
        for (int n = 1; target.exists(); n++) {
            if (md5 == null) {
                md5 = MD5Util.getMD5String(src);
            }
            if (target.length() == source.length() && md5 != null && md5.equals(MD5Util.getMD5String(target.getPath()))) {
                duplicate = true;
                break;
            }
            target = new File(dir, base + "_" + n + ext);
        }
        if (duplicate) {
            source.delete();
        } else {
            Files.move(source.toPath(), target.toPath());
        }
        if (batch) {
            taskStatistics.addSucc(duplicate);
            notifyBatchCache();
        } else {
            WritableMap map = Arguments.createMap();
            map.putInt("oid", handle);
            map.putString("path", target.getPath());
            map.putBoolean("duplicate", duplicate);
            sendEvent("ORIGIN_SYNC", map);
        }
    }

    /**
     * Copies phone files into the album cache as a batch (BATCH_CACHE events); stopCachePaths
     * with the same task id cancels the files not yet copied.
     */
    public static void startCachePaths(String albumId, String taskId, ArrayList<String> paths) {
        BatchTaskStatistics statistics = new BatchTaskStatistics(albumId, paths, 0);
        taskStatistics = statistics;
        synchronized (pathTasks) {
            pathTasks.put(taskId, statistics);
        }
        MainThread.COMMON_THREAD.execute(() -> {
            String temp = getTempFolder(albumId);
            for (String path : paths) {
                if (statistics.cancel) {
                    statistics.addCancel();
                    notifyBatchCache();
                    continue;
                }
                File copy = new File(temp + new File(path).getName());
                if (FileUtil.copy(new File(path), copy)) {
                    try {
                        saveImageWithUniqueNameExt(getCacheDir(albumId), copy.getPath(), albumId, -1);
                        continue;
                    } catch (IOException e) {
                        LogHelper.e(e);
                    }
                }
                statistics.addFail();
                notifyBatchCache();
            }
            synchronized (pathTasks) {
                pathTasks.remove(taskId);
            }
        });
    }

    public static void stopCachePaths(String taskId) {
        synchronized (pathTasks) {
            BatchTaskStatistics statistics = pathTasks.get(taskId);
            if (statistics != null) {
                statistics.cancel = true;
            }
        }
    }

    /**
     * Sets how many uploads of the queue run at once (uploadConnectionCount, at least 1) for the
     * user uid.
     */
    public static void updateUploadConfig(String uid, boolean isAutoLess, int mobileLessCount, int wifiLessCount, int uploadConnectionCount) {
        uploadUid = uid;
        int count = Math.max(1, uploadConnectionCount);
        if (count > UPLOAD_EXECUTOR.getMaximumPoolSize()) {
            UPLOAD_EXECUTOR.setMaximumPoolSize(count);
            UPLOAD_EXECUTOR.setCorePoolSize(count);
        } else {
            UPLOAD_EXECUTOR.setCorePoolSize(count);
            UPLOAD_EXECUTOR.setMaximumPoolSize(count);
        }
    }

    /**
     * Queues the upload of a phone file to OSS for the album labelId, with type the file use
     * (FileUse name). The promise resolves with fileId, fileUrl, legal and md5 once the server has
     * recorded it, or rejects.
     */
    public static void addUploadTask(String type, String labelId, String path, Promise promise) {
        UploadToOssTask task = new UploadToOssTask(UUID.randomUUID().toString(), labelId, path, promise);
        synchronized (waitingUploads) {
            waitingUploads.put(task.uniqueId, task);
        }
        UPLOAD_EXECUTOR.execute(() -> runUploadTask(type, task));
    }

    private static void runUploadTask(String type, UploadToOssTask task) {
        synchronized (waitingUploads) {
            waitingUploads.remove(task.uniqueId);
            if (task.canceled) {
                task.promise.reject("-2", "上传已取消");
                return;
            }
            runningUploads++;
        }
        try {
            FileUse fileUse = FileUse.getInstance(type);
            UTUploadModule module = UTUploadModule.getInstance();
            MyOssClient client = null;
            if (fileUse != null) {
                // One client per album and file use, so that its credentials are fetched again
                // only when they expire.
                synchronized (ossClients) {
                    String key = task.albumId + "/" + fileUse;
                    client = OssService.getMyOssClient(ossClients.get(key), task.albumId, fileUse);
                    ossClients.put(key, client);
                }
            }
            List<String> ids = client == null ? null : module.getPhotoIdList(1);
            WritableMap result = ids == null ? null : module.uploadFileAsync(client, task.albumId, fileUse, 0, ids.get(0), task.localFileUrl);
            if (result != null && result.hasKey("fileId")) {
                task.promise.resolve(result);
            } else {
                task.promise.reject("-1", "上传失败:" + task.localFileUrl);
            }
        } catch (Exception e) {
            task.promise.reject("-1", e.getMessage(), e);
        } finally {
            synchronized (waitingUploads) {
                runningUploads--;
            }
        }
    }

    /**
     * Resolves the queue's state: uid, waiting, uploading and the number run at once.
     */
    public static void getUploadTaskStatus(Promise promise) {
        WritableMap map = Arguments.createMap();
        synchronized (waitingUploads) {
            map.putString("uid", uploadUid);
            map.putInt("waiting", waitingUploads.size());
            map.putInt("uploading", runningUploads);
        }
        map.putInt("connectionCount", UPLOAD_EXECUTOR.getCorePoolSize());
        promise.resolve(map);
    }

    /**
     * Cancels the uploads still waiting; their promises reject. Running ones finish.
     */
    public static void stopAllUploadTask() {
        synchronized (waitingUploads) {
            for (UploadToOssTask task : waitingUploads.values()) {
                task.canceled = true;
            }
        }
    }
}
