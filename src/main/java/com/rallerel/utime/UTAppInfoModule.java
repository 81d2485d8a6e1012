/*
 * Exposes app info and an in-app APK update flow to React Native JS as the "UTAppInfo" module, and
 * keeps login state that other native code reads through the static instance. installApk downloads
 * an object through OssManager, reports throttled progress as "apkDownload" events, writes the
 * bytes with downloadApp, then hands the file to the system installer through installApp. Any
 * failure emits progress -1. getConstants refreshes the channel and version fields, and
 * onUserLogin and onUserLogout set the token and userCode that the getters read. initialization
 * must run before getInstance returns a non-null module.
 */
package com.rallerel.utime;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rallerel.utime.aliyun.oss.OssManager;
import com.rallerel.utime.utils.AppUtil;
import com.rallerel.utime.utils.UTLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UTAppInfoModule extends ReactContextBaseJavaModule {
    /**
     * Set by initialization and replaced on each call; getInstance returns null before the first
     * call.
     */
    private static UTAppInfoModule mAppInfoModule;

    /**
     * 版本号
     */
    private String versionName;
    /**
     * Stays 0, like channelId, until getConstants fills it, so getVersionId and getChannelId
     * return 0 if read earlier.
     */
    private int versionId = 0;
    /**
     * 服务器地址
     */
    private String appUrl = "";
    /**
     * 用户登录凭证
     */
    private String token = "";
    /**
     * 用户ID
     */
    private String userCode = "1";
    /**
     * 渠道
     */
    private int channelId = 0;

    private AlertDialog alertDialog;

    public UTAppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Creates a fresh module and stores it as the shared instance, so the returned object is the
     * same one that getInstance hands to other native code.
     */
    public static UTAppInfoModule initialization(ReactApplicationContext reactContext) {
        UTAppInfoModule.mAppInfoModule = new UTAppInfoModule(reactContext);
        return UTAppInfoModule.mAppInfoModule;
    }

    public static UTAppInfoModule getInstance() {
        return mAppInfoModule;
    }

    @Override
    public String getName() {
        return "UTAppInfo";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Reads channel and version from AppUtil on every call and caches them in the fields, so
        // the getters reflect the last time React Native asked for the constants map.
        this.channelId = AppUtil.getChannel(getReactApplicationContext());
        this.versionId = AppUtil.getVersionCode(getReactApplicationContext());
        this.versionName = AppUtil.getVersionName(getReactApplicationContext());

        Map<String, Object> constants = new HashMap<>();
        constants.put("channelId", this.channelId);
        constants.put("versionId", this.versionId);
        constants.put("versionName", this.versionName);
        return constants;
    }

    /**
     * Kept empty: the JS NativeEventEmitter calls addListener and removeListeners on the native
     * module, and the emits in this class do not depend on any subscription.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(double count) {
    }

    public void sendLog(String msg) {
        // Emits on the "log" event only while a React instance is active; otherwise the message is
        // silently dropped.
        if (getReactApplicationContext().hasActiveReactInstance()) {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("log", msg);
        }
    }

    @ReactMethod
    public void onUserLogin(String msg, String token, String userCode) {
        // msg is ignored; only token and userCode are kept, and they replace any previous values.
        this.token = token;
        this.userCode = userCode;
    }

    @ReactMethod
    public void onUserLogout() {
        // Clears both credentials to empty strings, which is what getToken and getUserCode return
        // afterwards.
        this.token = "";
        this.userCode = "";
    }

    @ReactMethod
    public void installApk(String url) {
        // Downloads go to an apk folder under the app's internal files directory. If the folder is
        // missing and cannot be created, the failure event is sent and nothing is downloaded.
        File apkDir = new File(MainApplication.getContext().getFilesDir() + "/apk");
        if (!apkDir.exists() && !apkDir.mkdirs()) {
            onApkDownloadFailed();
            return;
        }

        // apk 存放路径
        String apkPath = apkDir.getPath() + url.substring(url.lastIndexOf("/"));
        // apkPath keeps the url's last slash: for url "a/b/app.apk" the substring is "/app.apk",
        // which is appended to the folder path and serves as its separator.
        sendLog("installApk.apkDir 1 -> " + apkPath);
        // Holds the last emitted percent. It is an AtomicInteger because the lambda can only
        // capture effectively final locals but must still update this value.
        AtomicInteger lastProgress = new AtomicInteger(0);
        // url is used as the object key. OssManager.download waits for the task to finish, so this
        // call does not return until the request is done.
        OssManager.getInstance().download(url, (request, currentSize, totalSize) -> {
            // percent 下载进度的百分比，注意要转成整数，否则永远是0
            int percent = (int) (currentSize * 100 / totalSize);
            // 更新界面
            if (percent - lastProgress.get() >= 9) {
                // Emits only once percent has risen by 9 or more since the last event: with a base
                // of 0, 9 emits, 17 does not, and 18 emits and becomes the new base.
                lastProgress.set(percent);
                sendLog("installApk.apkDir 2 -> " + percent);
                WritableMap params = Arguments.createMap();
                params.putInt("progress", percent);
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("apkDownload", params);
            }
        }, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                sendLog("installApk.apkDir 3 -> ");
                // downloadApp returns true only after the whole object is in memory and written to
                // apkPath; progress 100 is then sent before the installer is launched.
                if (downloadApp(result, apkPath)) {
                    sendLog("installApk.apkDir 5 -> ");
                    // 更新界面
                    WritableMap params = Arguments.createMap();
                    params.putInt("progress", 100);
                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("apkDownload", params);
                    installApp(apkPath);
                } else {
                    onApkDownloadFailed();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // If both exceptions are present, the service exception's text wins because it is
                // assigned second; both are logged.
                String error = "";
                if (clientException != null) {
                    error = clientException.toString();
                    UTLog.e(clientException);
                }
                if (serviceException != null) {
                    error = serviceException.toString();
                    UTLog.e(serviceException);
                }
                OSSLog.logError("create GetObjectRequest -> " + apkPath + " | " + error);
                onApkDownloadFailed();
            }
        });
    }

    private void downloadAndInstallApp(String url) {

    }

    private boolean checkInstallPermission() {
        return true;
    }

    /**
     * Reads the full object into one array sized by the content length, then writes it to apkPath.
     * Returns false when the length is zero or negative, when the stream ends early, or when any
     * read or write throws.
     */
    private boolean downloadApp(GetObjectResult result, String apkPath) {
        long totalLength = result.getContentLength();
        if (totalLength > 0) {
            byte[] data = new byte[(int) totalLength];
            int startPos = 0;
            // read may return fewer bytes than asked, so the loop advances startPos: for a length
            // of 10, a first read of 6 leaves 4 to request on the next pass.
            while (startPos < totalLength) {
                try {
                    int read = result.getObjectContent().read(data, startPos,
                            ((int) totalLength) - startPos);
                    // 数据流提前结束
                    if (read < 0) {
                        return false;
                    }
                    startPos += read;
                } catch (Exception e) {
                    OSSLog.logInfo(e.toString());
                    return false;
                }
            }
            try {
                sendLog("installApk.apkDir 4 -> " + apkPath);
                // Opening the stream this way overwrites any existing file at apkPath.
                FileOutputStream out = new FileOutputStream(apkPath);
                out.write(data);
                out.close();
                return true;
            } catch (Exception e) {
                OSSLog.logInfo(e.toString());
            }
        }
        return false;
    }

    private void installApp(String apkPath) {
        try {
            sendLog("installApk.apkDir 6 -> " + apkPath);
            File file = new File(apkPath);

            // The authority is the package name plus ".provider". getUriForFile throws if no
            // provider with that authority covers the apk folder, and the catch below only logs
            // it.
            String authority = getReactApplicationContext().getPackageName() +
                    ".provider";
            Uri url = FileProvider.getUriForFile(
                    getReactApplicationContext(), authority, file
            );

            // 上面的代码中，获取文件URI时使用了 FileProvider.getUriForFile 方法，authority 必须和清单配置中的provider的authorities属性值一致。
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because startActivity is called on the application context rather
            // than an Activity; the read grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(url, "application/vnd.android.package-archive");
            getReactApplicationContext().startActivity(intent);
        } catch (Exception e) {
            UTLog.e("AppUpdateModule.installApp" + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Sends progress -1 on the same "apkDownload" event, so JS can tell a failure apart from 0 to
     * 100 progress.
     */
    private void onApkDownloadFailed() {
        WritableMap params = Arguments.createMap();
        params.putInt("progress", -1);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("apkDownload", params);
    }

    @ReactMethod
    public void exitApp() {
        // Kills the app's own process at once; no React or activity teardown runs first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取服务器地址
     *
     * @return 服务器地址
     */
    public String getAppUrl() {
        return this.appUrl;
    }

    /**
     * 用户登录凭证
     *
     * @return 用户登录凭证
     */
    public String getToken() {
        return this.token;
    }

    public String getUserCode() {
        return this.userCode;
    }

    /**
     * 获取渠道ID
     *
     * @return 渠道ID
     */
    public int getChannelId() {
        return this.channelId;
    }

    /**
     * 获取版本ID
     *
     * @return 版本ID
     */
    public int getVersionId() {
        return this.versionId;
    }
}
