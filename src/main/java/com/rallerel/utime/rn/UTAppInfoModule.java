/*
 * Exposes app-level services to React Native under the name UTAppInfo: build constants, login and
 * preference state kept in shared preferences, in-app APK updates, route tracking, album cache
 * folders and the bridge to a camera reached over USB or FTP. Shared state lives in static fields
 * (login values, the last route list and the single camera object), so other Java code can read it
 * without holding a module reference. Most bridge methods answer through a Promise, while download
 * progress and camera status reach JS as device events. An update runs installApp, then
 * downloadFile, then installApk, with the appDownloading flag keeping a second request from
 * starting while one is in flight.
 */
package com.rallerel.utime.rn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.kp.core.Camera;
import com.kp.core.CameraHelper;
import com.kp.core.CameraStorageInfo;
import com.kp.core.ConnectType;
import com.rallerel.utime.http.OkHttp3Manager;
import com.kp.core.model.DeviceInfo;
import com.kp.core.usb.UsbPtpService;
import com.kp.core.usb.camera.FujiCamera;
import com.kp.core.usb.camera.SonyCamera;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.LogHelper;
import com.rallerel.utime.MainApplication;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.tencent.BuglyService;
import com.rallerel.utime.util.AppUtil;
import com.rallerel.utime.util.MD5Util;
import com.tencent.bugly.library.Bugly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UTAppInfoModule extends ReactContextBaseJavaModule {
    /**
     * The one camera session that every camera bridge method acts on; null until
     * newApiStartUsbConnection or newApiStartFtpServer creates one, and set back to null when the
     * user leaves the album detail screen with a connected camera.
     */
    static public Camera camera = null;
    private final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Holds the instance made by initialize so that Java code can reach the module through
     * getInstance; it stays null until initialize runs.
     */
    private static UTAppInfoModule mAppInfoModule = null;
    /**
     * Route names last reported by JS; newApiUpdateRoutes compares the previous list with the new
     * one to detect when a screen is entered or left.
     */
    private static List<String> routes = new ArrayList<>();

    public static boolean isDebugVersion;
    public static boolean isLogin = false;

    public static String appUrl = "https://pro.photoapp.example/my/";
    public static String token = "";
    /**
     * Placeholder user id, also restored by onUserLogout, so code reading it while logged out
     * never sees null.
     */
    public static String userCode = "ABC"; // 登录的用户id
    public static boolean isTestUser = false; // 是否是test账号

    /**
     * Filled by getConstants; onUserAgreement stores this value as the agreed version, so it stays
     * 0 if getConstants has not run yet.
     */
    public static int versionId;
    public static int channelId;
    public static String versionName;
    public static String userAgent;
    public static ReactApplicationContext reactContext;

    public static UTAppInfoModule initialize(ReactApplicationContext context) {
        mAppInfoModule = new UTAppInfoModule(context);
        return mAppInfoModule;
    }

    public static UTAppInfoModule getInstance() {
        return mAppInfoModule;
    }

    /**
     * Also publishes the context in the static reactContext, so a later instance replaces the
     * context that static callers see.
     */
    public UTAppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        UTAppInfoModule.reactContext = reactContext;
        isDebugVersion = AppUtil.isDebugVersion(reactContext);
    }

    @Override
    public String getName() {
        return "UTAppInfo";
    }

    @Override
    public Map<String, Object> getConstants() {

        Map<String, Object> constants = new HashMap<>();

        ReactApplicationContext context = this.getReactApplicationContext();
        if (context != null) {
            channelId = AppUtil.getChannel(context);
            versionId = AppUtil.getVersionCode(context);
            versionName = AppUtil.getVersionName(context);
            userAgent = AppUtil.getUserAgent();
        }
        constants.put("appId", "1");
        constants.put("isDebugVersion", isDebugVersion);
        constants.put("manufacturer", Build.MANUFACTURER);
        constants.put("model", Build.MODEL);
        constants.put("osVersion", Build.VERSION.SDK_INT);
        constants.put("channelId", channelId);
        constants.put("versionId", versionId);
        constants.put("versionName", versionName);
        constants.put("userAgent", userAgent);

        return constants;
    }

    /**
     * 提交js层错误日志到服务器
     */
    @ReactMethod
    public void submitLogToServer(String aTitle, String message, ReadableMap anExtras) {
        // Extras are copied into the log entry after the title and message, so an extra that uses
        // the same key as an existing entry replaces it.
        MainLog.LogMap logMap = new MainLog.LogMap(aTitle, message);
        HashMap<String, Object> map = anExtras.toHashMap();
        map.forEach(logMap::put);
        MainLog.getInstance().save(logMap);
    }

    @ReactMethod
    public void getAppPreferences(Promise promise) {
        SharedPreferences sp = getSharedPreferences();
        String updateIgnoredDate = sp.getString("updateIgnoredDate", null);
        int agreementVersion = sp.getInt("agreementVersion", 0);
        String token = sp.getString("token", null);
        boolean isLaunched = sp.getBoolean("isLaunched", false);
        // 登录超过7天，token自动过期
        long loginTimeMillis = sp.getLong("loginTimeMillis", 0);
        // 7 days is 604800000 ms, which still fits in an int. A missing timestamp defaults to 0,
        // so a user who never logged in always takes this branch. The removal also drops userCode,
        // so the next login has to store all three values again.
        if (loginTimeMillis < System.currentTimeMillis() - 7 * 24 * 3600 * 1000) {
            token = null;

            sp.edit().remove("token").remove("loginTimeMillis").remove("userCode")
                    .apply();
        }
        WritableMap params = Arguments.createMap();
        // True only when the saved yyyyMMdd string equals today's, so skipping an update holds
        // just for the calendar day on which onUpdateIgnored ran.
        params.putBoolean("isUpdateIgnored", LocalDateTime.now().format(FORMATTER).equals(updateIgnoredDate));
        params.putInt("agreementVersion", agreementVersion);
        params.putString("token", token);
        params.putBoolean("isLaunched", isLaunched);
        promise.resolve(params);
    }

    /**
     * 忽略更新
     */
    @ReactMethod
    public void onUpdateIgnored() {
        SharedPreferences sp = getSharedPreferences();
        // Stores the day in the same yyyyMMdd form that getAppPreferences compares against.
        sp.edit().putString("updateIgnoredDate", LocalDateTime.now().format(FORMATTER))
                .apply();
    }

    /**
     * 已阅读并同意用户协议
     */
    @ReactMethod
    public void onUserAgreement() {
        SharedPreferences sp = getSharedPreferences();
        // Bugly starts only here, after consent is stored, so crash reporting stays off until the
        // user accepts the agreement.
        sp.edit().putInt("agreementVersion", versionId).apply();
        // 允许使用bugly组件
        BuglyService.init(super.getReactApplicationContext().getApplicationContext());
    }

    /**
     * 首次安装，更新后首次启动通知
     */
    @ReactMethod
    private void onAppLaunched() {
        SharedPreferences sp = getSharedPreferences();
        sp.edit().putBoolean("isLaunched", true).apply();
    }

    @ReactMethod
    private void onAppExit() {
        // Ends the app by killing its own process at once, so apply() writes that are still
        // pending may not reach disk.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * 用户登录认证成功
     */
    @ReactMethod
    public void onServerLogin(String appUrl, String token, String userCode, boolean isTestUser) {

        Context context = super.getReactApplicationContext().getApplicationContext();
        MainLog.getInstance().save(new MainLog.LogMap("APP", "onServerLogin")
                .put("device", AppUtil.getAndroidId(context))
                .put("userCode", userCode));

        UTAppInfoModule.appUrl = appUrl;
        UTAppInfoModule.token = token;
        UTAppInfoModule.userCode = userCode;
        UTAppInfoModule.isTestUser = isTestUser;

        OkHttp3Manager.getInstance().setConfig(appUrl, token, userCode, isTestUser);

        SharedPreferences sp = getSharedPreferences();
        sp.edit().putString("appUrl", appUrl)
                .putString("token", token)
                .putLong("loginTimeMillis", System.currentTimeMillis())
                .putString("userCode", userCode)
                .putBoolean("isTestUser", isTestUser)
                .apply();

        // Set userId to bugly.
        Bugly.updateUserId(context, userCode);
        registerWifiBroadcastReceiver();
        isLogin = true;
    }

    @ReactMethod
    public void onUserLogout() {
        // appUrl is nulled in memory but its saved copy in preferences is kept; the token, login
        // time, userCode and isTestUser keys are removed.
        appUrl = null;
        token = null;
        userCode = "ABC";
        isTestUser = false;
        SharedPreferences sp = getSharedPreferences();
        sp.edit().remove("token").remove("loginTimeMillis").remove("userCode").remove("isTestUser")
                .apply();
        isLogin = false;
    }

    @ReactMethod
    public void testCrash() {
        Log.i("PTP", "testCrash ---> ");
        try {
            String target = "雄关漫道真如铁，而今迈步从头越";
            JSONObject jsonObject = new JSONObject(target);
            Object object = jsonObject.get("abc");
            Log.i("PTP", "testCrash ---> " + object);
        } catch (Exception e) {
            Bugly.handleCatchException(Thread.currentThread(), e, "s 不能被转换成Json对象", "雄关漫道真如铁，而今迈步从头越".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void registerWifiBroadcastReceiver() {
    }

    private void unregisterWifiBroadcastReceiver() {
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on native modules;
     * events here go straight through the device event emitter, so neither needs to track
     * listeners.
     */
    @ReactMethod
    public void addListener(String callDeviceStatus) {
    }

    @ReactMethod
    public void removeListeners(double callDeviceStatus) {
    }

    @ReactMethod
    public void requestManageOverlayPermission(Promise promise) {
        promise.resolve("true");
    }

    @ReactMethod
    public void checkManageOverlayPermission(Promise promise) {
        // Resolves a boolean from the system overlay check.
        promise.resolve(Settings.canDrawOverlays(getReactApplicationContext()));
    }

    @ReactMethod
    public void clearCache(Promise promise) {
        promise.resolve(true);
    }

    /**
     * Uses the package name plus "_preferences", the same file Android's default shared
     * preferences use, so keys written here and by default-preference code land together.
     */
    private SharedPreferences getSharedPreferences() {
        Context context = super.getReactApplicationContext();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static  String getCurrentAlbumId() {
        // Returns an empty string rather than null when no camera exists.
        return camera != null ? camera.albumId : "";
    }

    public void onDebugLogNotify(Object data) {
        ReactApplicationContext context = this.getReactApplicationContext();
        // Emitting needs a live Catalyst instance; without this check, events sent before the JS
        // runtime is ready or after it is torn down would fail instead of being dropped.
        if(context == null || !context.hasCatalystInstance()){
            return;
        }
        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onDebugLogNotify", data);
    }

    public void sendCustomEvent(Object object){
        ReactApplicationContext context = this.getReactApplicationContext();
        if(context == null || !context.hasCatalystInstance()){
            return;
        }
        
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onAppCustomEvent", object);
    }


    /**
     * Streams the file to cachePath while emitting apkDownload events with percentages, then emits
     * 100 and starts the installer when the MD5 matches, or emits -1 on a mismatch or any error.
     * The request is only enqueued, so this returns at once and the callbacks run on OkHttp
     * threads.
     */
    public void downloadFile(String cachePath, String pathUrl, String md5, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {

        long start = System.currentTimeMillis();

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(pathUrl)
                .addHeader("Connection", "close")
                .build();
        // Each outcome clears appDownloading: onFailure directly, and onResponse in its finally
        // block, so a new installApp can start after success or failure.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                MainLog.getInstance().i("Download", "download failed");
                appDownloading = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(cachePath);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Float division keeps the percentage from truncating to 0; for example
                        // 1024 of 4096 bytes gives 0.25 times 100, which is 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        MainLog.getInstance().i("Download", "download progress : " + progress);
                        // 下载中更新进度条
                        emitter.emit("apkDownload", progress);
                    }
                    fos.flush();
                    // 下载完成
                    String md5Str = BinaryUtil.calculateMd5Str(cachePath);
                    if (md5Str.equalsIgnoreCase(md5)) {
                        emitter.emit("apkDownload", 100);
                        installApk(new File(cachePath));
                    } else {
                        emitter.emit("apkDownload", -1);
                    }
                    long end = System.currentTimeMillis();
                    MainLog.getInstance().i("Download", "totalTime=" + (end - start));
                } catch (Exception e) {
                    e.printStackTrace();
                    MainLog.getInstance().i("Download", "download failed : " + e.getMessage());
                    emitter.emit("apkDownload", -1);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                    // Runs after success, mismatch or exception alike, so the guard in installApp
                    // is released once the response is handled.
                    appDownloading = false;
                }
            }
        });
    }

    /**
     * Busy flag shared by installApp and the download callbacks; it is set before the work is
     * queued and cleared on each exit path.
     */
    public boolean appDownloading = false;
    @ReactMethod
    public void installApp(String apkUrl, String md5, Promise promise) {

        if (appDownloading) {
            promise.resolve("DOWNLOADING");
            return;
        }
        // Set before any file work so that a second call made while this one is still checking the
        // cached file gets DOWNLOADING.
        appDownloading = true;

        File destPath = getApkFilePath(apkUrl);
        if (destPath == null) {
            appDownloading = false;
            promise.resolve("FAILED");
            return;
        }
        if (destPath.exists()) {
            // 已经下载过
            String md5Str = MD5Util.getMD5String(destPath.getPath());
            // A cached file whose hash matches is installed without a download; one that does not
            // match is deleted below so the fresh download does not write over stale content.
            if (md5Str.equalsIgnoreCase(md5)) {
                appDownloading = false;
                promise.resolve("DOWNLOADED");
                installApk(destPath);
                return;
            }
            destPath.delete();
        }
        // The download runs off the calling thread. downloadFile only enqueues the request, so the
        // response callback runs on OkHttp's own threads, and clears appDownloading when it ends.
        MainThread.COMMON_THREAD.execute(() -> {

            try {
                DeviceEventManagerModule.RCTDeviceEventEmitter emitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                String path = destPath.getPath();
                MainLog.getInstance().i("Download", "apkUrl: " + apkUrl + ", path = " + path);
                // apkUrl is appended to the download host (the system property apk.host, by default
                // the app's resource host), so callers pass a relative path, not a full URL.
                downloadFile(path, System.getProperty("apk.host", "https://res.photoapp.example/") + apkUrl, md5, emitter);
            } catch (Exception e) {
                // Clears the flag here because downloadFile's callbacks, which would clear it,
                // never run when setting up the call throws.
                MainLog.getInstance().i("Download", e.getStackTrace().toString());
                appDownloading = false;
            }
        });

        promise.resolve("DOWNLOADING");
    }


    private void installApk(File destFile) {
        try {
            // Waits one second before opening the installer; this blocks whichever thread called
            // it, which is an OkHttp thread after a download or the caller of installApp for a
            // cached file.
            TimeUnit.SECONDS.sleep(1);
            ReactApplicationContext context = this.getReactApplicationContext();
            // The authority is the package name plus ".provider", so a FileProvider must be
            // declared under that authority in the manifest or getUriForFile throws and the
            // exception is swallowed below.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", destFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed to start an activity from an application context, and the read
            // grant lets the package installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a download path to a file named after its last segment inside filesDir/apk; for example
     * "app/v2/x.apk" gives "/x.apk", which File resolves to apk/x.apk. Returns null for a null URL
     * or when the folder can neither be found nor created.
     */
    private File getApkFilePath(String apkUrl) {
        if (apkUrl == null) {
            return null;
        }
        File folder = new File(MainApplication.getContext().getFilesDir() + "/apk");
        if (folder.exists() || folder.mkdirs()) {
            return new File(folder.getPath(), apkUrl.substring(apkUrl.lastIndexOf("/")));
        }
        return null;
    }

    @ReactMethod
    public void clearDownloadedApk(String s) {
        MainThread.COMMON_THREAD.execute(() -> {
            File folder = new File(MainApplication.getContext().getFilesDir() + "/apk");
            if (folder.exists()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        try {
                            if (s == null || !s.equalsIgnoreCase(BinaryUtil.calculateMd5Str(file.getPath()))) {
                                file.delete();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    @ReactMethod
    public void newApiUpdateRoutes(ReadableArray routeNames) {
        List<String> newRoutes = new ArrayList<>();
        for (int i = 0; i < routeNames.size(); i++) {
            newRoutes.add(routeNames.getString(i));
        }
        if (routes.contains("AlbumDetail") && !newRoutes.contains("AlbumDetail")) {
            // 离开相册详情页面
            LogHelper.i("离开相册详情页面");
            // Leaving album detail stops every upload task and disconnects a connected camera; the
            // check reads CameraHelper.camera while the disconnect and the reset to null act on
            // this module's camera field.
            CommonUtil.stopAllUploadTask();
            if (CameraHelper.camera != null && CameraHelper.camera.connected) {
                camera.onDeviceDisconnect(0,"主动断开");
                camera = null;
            }
        }
        if (!routes.contains("AlbumDetail") && newRoutes.contains("AlbumDetail")) {
            LogHelper.i("进入相册详情页面");
        }

        if (routes.contains("UploadPhotoFromCached-USB") && !newRoutes.contains("UploadPhotoFromCached-USB")) {
            // 离开USB连接页面
            LogHelper.i("离开USB连接页面");
            // inUsbPage follows whether the USB upload screen is on the route stack: true when it
            // appears and false when it disappears.
            UsbPtpService.inUsbPage = false;
        }
        if (!routes.contains("UploadPhotoFromCached-USB") && newRoutes.contains("UploadPhotoFromCached-USB")) {
            // 进入USB连接页面
            LogHelper.i("进入USB连接页面");
            UsbPtpService.inUsbPage = true;
        }
        routes = newRoutes;
    }

    /**
     * An exact match on any stored route name, whether that route is on top or further down the
     * stack.
     */
    public static boolean checkUIExist(String routeName) {
        if (routes != null) {
            for (String name : routes) {
                if (name.contentEquals(routeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @ReactMethod
    public void newApiAlbumCacheDir(String albumId, Promise promise) {
        promise.resolve(CommonUtil.getCacheDir(albumId));
    }

    @ReactMethod
    public void newApiClearAlbumCache(String albumId, Promise promise) {
        try {
            String folderPath = CommonUtil.getCacheRootByAlbumId(albumId);
            File folder = new File(folderPath);
            if (folder.exists()) {
                CommonUtil.deleteFolder(folder);
            }
            promise.resolve(true);
        } catch (Exception ignored) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void newApiGetStorages(Promise promise) {
        // Storage ids are sorted in ascending order so JS gets a stable order; without a camera
        // the result is an empty array.
        WritableArray array = Arguments.createArray();
        if(camera != null) {
            List<Integer> ids = new ArrayList<>(camera.storages.keySet());
            Collections.sort(ids);
            for (int id : ids) {
                array.pushInt(id);
            }
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void newApiGetOids(int storageId, int imageFormat, Promise promise) {
        if(camera!=null) {
            CameraStorageInfo storageInfo = camera.storages.get(storageId);
            if (storageInfo != null) {
                WritableMap map = Arguments.createMap();
                // Only format code 0x3801 fills the oids key, from the storage's jpgHandlers; any
                // other code resolves a map without that key, and a missing storage or camera
                // resolves an empty map.
                if (imageFormat == 0x3801) {
                    map.putArray("oids", CommonUtil.convertListToWritableArray(storageInfo.jpgHandlers));
                }
                promise.resolve(map);

            } else { promise.resolve(Arguments.createMap()); }
        } else { promise.resolve(Arguments.createMap()); }
    }

    @ReactMethod
    public void getSqliteDir(Promise promise) {
        promise.resolve(CommonUtil.getSqliteDir());
    }

    @ReactMethod
    public void newApiCacheImageByOids(ReadableArray oidArray, String albumId) {

        try {
            ArrayList<Integer> oids = new ArrayList<>();
            for (int i = 0; i < oidArray.size(); i++) {
                oids.add(oidArray.getInt(i));
            }
            // A null camera throws inside the try and is only logged, so JS gets no error back.
            camera.startBatchCacheTask(oids, albumId);
        } catch (Exception e) {
            LogHelper.e(e);
        }

    }

    @ReactMethod
    public void newApiStopCacheImageByOids(String albumId) {
        try {
            camera.stopBatchCacheTask(albumId);
        } catch (Exception e) {
            LogHelper.e(e);
        }
    }

    @ReactMethod
    public void newApiCacheImageByPath(String taskId, ReadableArray pathArray, String albumId) {
        try {
            ArrayList<String> paths = new ArrayList<>();
            for (int i = 0; i < pathArray.size(); i++) {
                paths.add(pathArray.getString(i));
            }
            CommonUtil.startCachePaths(albumId, taskId, paths);
        } catch (Exception e) {
            LogHelper.e(e);
        }

    }

    @ReactMethod
    public void newApiStopCacheImageByPath(String taskId) {
        CommonUtil.stopCachePaths(taskId);
    }


    @ReactMethod
    public void newApiGetImageInfoByOid(int oid, Promise promise) {
        if(camera!=null) {
            // The camera answers the promise itself.
            camera.getObjectInfo(oid, promise);
        } else {
            // Without a camera it answers as a failed info command does.
            WritableMap map = Arguments.createMap();
            map.putString("filename", "unknown");
            promise.resolve(map);
        }
    }

    @ReactMethod
    public void newApiGetThumbByOid(int oid) {
        if(camera!=null) {
            camera.getThumb(oid);
        }
    }

    @ReactMethod
    public void newApiGetPhoneSpace(Promise promise) {
        try {
            // Measures the internal data partition, not external storage.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

            // 获取每个块的字节数
            long blockSize = stat.getBlockSizeLong();
            // 获取总的块数量
            long totalBlocks = stat.getBlockCountLong();
            // 获取可用的块数量
            long availableBlocks = stat.getAvailableBlocksLong();

            // 计算总空间大小 (字节)
            long totalSpaceBytes = totalBlocks * blockSize;
            // 计算可用空间大小 (字节)
            long availableSpaceBytes = availableBlocks * blockSize;

            WritableMap map = Arguments.createMap();
            // Values are bytes as doubles because the bridge map has no long type; for example
            // 4096-byte blocks, 1,000,000 in total and 250,000 free give a totalSpace of
            // 4,096,000,000 and a usedSpace of 3,072,000,000.
            map.putDouble("usedSpace",totalSpaceBytes-availableSpaceBytes);
            map.putDouble("totalSpace",totalSpaceBytes);
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject("STORAGE_ERROR", "Failed to get storage info", e);
        }
    }

    /**
     * Not annotated with ReactMethod, so only Java code can call it; it reports the byte size of
     * the album's cache folder.
     */
    public void newApiGetAlbumCachedSpace(String albumId,Promise promise) {
        WritableMap map =Arguments.createMap();
        map.putString("albumId",albumId);

        File cacheFile = new File(CommonUtil.getCacheDir(albumId));
        map.putDouble("cachedSpace",CommonUtil.getFolderSize(cacheFile));
        promise.resolve(map);
    }
    @ReactMethod
    public void newApiStartUsbConnection(String albumId, Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putInt("authorization", 1);
        promise.resolve(map);

        // When a USB camera is already connected, no new connection starts; the current status is
        // sent to JS again.
        if(camera!=null && camera.getConnectType() == ConnectType.USB && camera.connected){
            camera.updateUsbStatusToRN();
            return;
        }

        LogHelper.netLog(albumId, "PTP|照片", "进入相机连接页面");
        UsbPtpService.startUSBConnect(new UsbPtpService.USBConnectCallback() {
            @Override
            public void onSuccess(UsbDevice device) {
                // Skips creation while CameraHelper holds its create lock or while a connected
                // camera exists, so repeated success callbacks do not make a second camera.
                if(!CameraHelper.inCreateLock.get() && (camera==null || !camera.connected)) {
                    LogHelper.netLog(albumId, "PTP|照片", "无已连接相机,准备创建");
                    // Status 3 is sent before the camera is created, and the handler passed to
                    // createCamera forwards every later status change to JS.
                    CommonUtil.newNotifyUsbStatus(3, null, null);
                    camera = CameraHelper.createCamera(CameraHelper.context,"PTP",albumId, null, new Camera.UsbNotifyHandler() {
                        @Override
                        public void call(int status, String info, DeviceInfo deviceInfo) {
                            CommonUtil.newNotifyUsbStatus(status, info, deviceInfo);
                        }
                    });

                    if(camera!=null && camera.connected){
                        LogHelper.i("相机创建成功");
                    }
                }
            }
            @Override
            public void onFailure(String error) {
            }
        });

    }
    @ReactMethod
    public void newApiStopUsbConnection() {
        LogHelper.i("退出USB界面,断开连接");
        if(camera!=null && camera.connected){
            camera.onDeviceDisconnect(0,"主动断开");
        }
    }
    @ReactMethod
    public void newApiIsUsbConnect(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Only a connected camera of USB type counts; an FTP session gives false.
        boolean result = camera!=null && camera.getConnectType() == ConnectType.USB && camera.connected;
        map.putBoolean("result", result);
        promise.resolve(map);

        //让界面做一次数据同步
        if(result){
            // Status 5 is sent with the device info after the promise resolves, so the screen
            // refreshes its camera data.
            CommonUtil.newNotifyUsbStatus(5, null, camera.deviceInfo);
        }
    }
    @ReactMethod
    public void newApiIsFtpStarted(Promise promise) {
        WritableMap map = Arguments.createMap();
        boolean ok = camera!=null && camera.getConnectType() == ConnectType.FTP && camera.connected;
        map.putBoolean("result", ok);
        promise.resolve(map);
    }

    @ReactMethod
    public void newApiStopFtpServer() {
        LogHelper.i("退出USB界面,断开连接");
        if(camera!=null && camera.connected){
            camera.onDeviceDisconnect(0,"主动关闭FTP服务");
        }
    }

    @ReactMethod
    public void newApiStartFtpServer(String albumId) {
        // Starting FTP does nothing when an FTP session is already connected; a connected USB
        // camera is disconnected first, since there is only one camera field.
        if(camera!=null && camera.getConnectType() == ConnectType.FTP && camera.connected)return;
        if(camera!=null && camera.getConnectType() == ConnectType.USB && camera.connected){
            camera.onDeviceDisconnect(0,"主动关闭USB服务");
        }
        // Created with no status handler, so FTP creation sends no USB status notifications to JS.
        camera = CameraHelper.createCamera(CameraHelper.context,"FTP",albumId, null, null);

    }

    @ReactMethod
    public void newApiCameraStorageCheck(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Checks run in order of no camera, then no storages, then a brand-specific connection
        // mode that blocks reading the card; the first failing check supplies the reason shown to
        // the user.
        if(camera==null){
            map.putBoolean("result", false);
            map.putString("reason", "请连接相机,方可导入相机存储卡图片");
        } else if (camera.storages==null || camera.storages.size()==0) {
            map.putBoolean("result", false);
            map.putString("reason", "请插入存储卡,方可导入相机图片");
        } else{
            // The camera is connected with storages, but a Sony camera in remote mode or a Fuji
            // camera in tether mode still fails this check.
            if(camera instanceof SonyCamera && ((SonyCamera) camera).isRemote()){
                map.putBoolean("result", false);
                map.putString("reason", "索尼相机请将USB连接模式切换至MTP,方可导入相机存储卡图片");
            }
            else if(camera instanceof FujiCamera && ((FujiCamera) camera).isTetherMode()){
                map.putBoolean("result", false);
                map.putString("reason", "富士相机请将USB连接模式切换至USB存储卡,方可导入相机存储卡图片");
            }
            else{
                map.putBoolean("result", true);
            }
        }
        promise.resolve(map);
    }

    @ReactMethod
    public void newApiGetAllUploadTaskStatus(Promise promise) {
        // The helper resolves the promise itself.
        CommonUtil.getUploadTaskStatus(promise);
    }

}
