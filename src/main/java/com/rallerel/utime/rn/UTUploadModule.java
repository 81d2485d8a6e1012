/*
 * Exposes upload and save operations to React Native under the module name "UTUpload". Uploads
 * first fetch server-issued file ids, then push each file's bytes to OSS through a MyOssClient,
 * then register the stored path with the backend so it returns a URL and a "legal" flag per file.
 * Batch uploads fan out to MainThread.UPLOAD_THREAD and gather per-file result maps keyed by
 * handlerId. Upload-task configuration and stopping are handed straight to CommonUtil.
 * downloadAsync does something separate: it decodes a base64 (or data URI) image into public
 * storage and has the media scanner index it.
 */
package com.rallerel.utime.rn;

import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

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
import com.rallerel.utime.http.OkHttp3Manager;
import com.rallerel.utime.http.OkHttpResponse;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.LogHelper;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.aliyun.FileUse;
import com.rallerel.utime.aliyun.MyOssClient;
import com.rallerel.utime.aliyun.OssService;
import com.rallerel.utime.util.FileUtil;
import com.rallerel.utime.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class UTUploadModule extends ReactContextBaseJavaModule {

    /**
     * Holds the most recent instance built by initialize; getInstance returns null until
     * initialize has run, and each later initialize replaces it.
     */
    private static UTUploadModule utUploadModule;

    public UTUploadModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static UTUploadModule initialize(ReactApplicationContext reactContext) {
        utUploadModule = new UTUploadModule(reactContext);
        return utUploadModule;
    }

    public static UTUploadModule getInstance() {
        return utUploadModule;
    }

    /**
     * JavaScript finds this module by the returned name.
     */
    @Override
    public String getName() {
        return "UTUpload";
    }

    /**
     * Empty: listener registration calls from JavaScript are accepted and ignored, since this
     * module emits no events.
     */
    @SuppressWarnings("unused")
    @ReactMethod
    public void addListener(String eventName) {
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void removeListeners(double count) {
    }

    /**
     * Registers one already-stored OSS file with the backend as a one-element ossFileList under
     * fileUse ALBUM_ORIGIN. Returns true only when the parsed response code is 1; any exception
     * while building or posting is swallowed and yields false.
     */
    private boolean savePhotoInfo(long fileId, long labelId, String serial, String md5, String path, String originName, long captureTime, long fileSize, int height, int width) {
        try {
            JSONArray ossFileList = new JSONArray();
            JSONObject ossFile = new JSONObject();
            ossFile.put("id", fileId);
            ossFile.put("compressed", false);
            ossFile.put("deviceSerial", serial);
            ossFile.put("md5", md5);
            ossFile.put("path", path);
            ossFile.put("originName", originName);
            JSONObject imageInfo = new JSONObject();
            imageInfo.put("captureTime", captureTime);
            imageInfo.put("fileSize", fileSize);
            imageInfo.put("height", height);
            imageInfo.put("width", width);
            ossFile.put("imageInfo", imageInfo);
            ossFileList.put(ossFile);
            Map<String, Object> map = new HashMap<>(4);
            map.put("fileUse", FileUse.ALBUM_ORIGIN.name());
            map.put("labelId", labelId);
            map.put("ossFileList", ossFileList);
            if (OkHttp3Manager.parse(OkHttp3Manager.getInstance().post("my_upload/upload/oss", map, null)).code == 1) {
                return true;
            }
        }
        catch (Exception ignored) {
        }
        return false;
    }

    @ReactMethod
    public void newApiUpdateUploadConfig(String uid, boolean isAutoLess, int mobileLessCount, int wifiLessCount, int uploadConnectionCount) {
        CommonUtil.updateUploadConfig(uid, isAutoLess, mobileLessCount, wifiLessCount, uploadConnectionCount);
    }

    @ReactMethod
    public void newApiUploadFile(String type, String labelId, String filePath, Promise promise) {
        CommonUtil.addUploadTask(type, labelId, filePath, promise);
    }

    /**
     * The three string arguments are not read; the promise resolves with null once CommonUtil has
     * been asked to stop every task.
     */
    @ReactMethod
    public void newApiStopAllUpload(String one, String two, String three, Promise promise) {
        CommonUtil.stopAllUploadTask();
        promise.resolve(null);
    }

    /**
     * Returns the parsed response only when its code is 1; any other code, or a logged exception,
     * gives null, so callers must null-check.
     */
    public OkHttpResponse<JSONObject> getPhotoUniqueId(String labelId, String name, long captureTime, String md5) {
        try {
            Map<String, Object> map = new HashMap<>(4);
            map.put("albumId", labelId);
            map.put("captureTime", captureTime);
            map.put("fileName", name);
            map.put("md5", md5);
            OkHttpResponse<JSONObject> response = OkHttp3Manager.parse(OkHttp3Manager.getInstance().post("my_utime/album/photo/id", map, null));
            if (response.code == 1) {
                return response;
            }
        }
        catch (Exception e) {
            LogHelper.e(e);
        }
        return null;
    }

    /**
     * Single-file variant: fetches one id and always passes handlerId 0, so the resolved map
     * carries handlerId 0 plus upload fields only on success.
     */
    @ReactMethod
    public void uploadFileAsync(final String labelId, final String uploadId, final String photoPath, Promise promise) {
        final FileUse fileUse = FileUse.getInstance(uploadId);
        if (fileUse == null) {
            promise.reject("-1", "请传入正确的文件用途");
            return;
        }
        final MyOssClient ossClient = OssService.getMyOssClient(null, labelId, fileUse);
        if (ossClient != null) {
            List<String> photoIdList = getPhotoIdList(1);
            if (photoIdList != null) {
                promise.resolve(uploadFileAsync(ossClient, labelId, fileUse, 0, photoIdList.get(0), photoPath));
            }
            else {
                promise.reject("-1", "获取id失败");
            }
        }
        else {
            promise.reject("-1", "OSS初始化失败");
        }
    }

    /**
     * Accepts 1 to 9 items, each a map with "handlerId" and "photoPath". The rejection codes
     * differ: -1 for empty or setup failures, -2 for more than nine.
     */
    @ReactMethod
    public void uploadFileListAsync(final String labelId, String uploadId, ReadableArray data, Promise promise) {
        final int length = data.toArrayList().size();
        if (length < 1) {
            promise.reject("-1", "请至少选中1张图片~");
        }
        else if (length > 9) {
            promise.reject("-2", "最多只能批量上传9张照片~");
        }
        else {
            final FileUse fileUse = FileUse.getInstance(uploadId);
            if (fileUse == null) {
                promise.reject("-1", "请传入正确的文件用途");
                return;
            }
            final MyOssClient ossClient = OssService.getMyOssClient(null, labelId, fileUse);
            if (ossClient == null) {
                promise.reject("-1", "OSS初始化失败");
                return;
            }
            // One id is fetched per item, and item i uses photoIdList.get(i), so the id count must
            // equal the array length.
            List<String> photoIdList = getPhotoIdList(length);
            if (photoIdList == null) {
                promise.reject("-1", "获取id失败");
                return;
            }
            List<Callable<WritableMap>> tasks = new ArrayList<>(length);
            for (int index = 0; index < length; index ++) {
                ReadableMap map = data.getMap(index);
                final int finalIndex = index;
                tasks.add(() -> uploadFileAsync(ossClient, labelId, fileUse, map.getInt("handlerId"), photoIdList.get(finalIndex), map.getString("photoPath")));
            }
            final WritableArray list = Arguments.createArray();
            try {
                // invokeAll blocks this call for up to 30 seconds and cancels tasks still running
                // at the deadline. Their future.get then throws CancellationException, which is
                // logged and skipped, so the resolved array can hold fewer maps than items sent.
                // Callers should match results by handlerId rather than by position.
                MainThread.UPLOAD_THREAD.invokeAll(tasks, 30, TimeUnit.SECONDS).forEach(future -> {
                    try {
                        ReadableMap map = future.get(30, TimeUnit.SECONDS);
                        if (map != null) {
                            list.pushMap(map);
                        }
                    }
                    catch (ExecutionException | InterruptedException | TimeoutException | CancellationException e) {
                        MainLog.getInstance().save(new MainLog.LogMap("UPLOAD", "uploadFileListAsync").error(e));
                    }
                });
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            finally {
                // Resolving in finally means the promise is settled even if the wait is
                // interrupted, possibly with a partial list.
                promise.resolve(list);
            }
        }
    }

    /**
     * Returns null unless exactly count ids were read. For example, with count 3 and a response
     * array of two strings, getString(2) throws, the exception is swallowed, size 2 does not equal
     * 3, and null is returned. A response code other than 1 also leaves the list empty, which
     * gives null.
     */
    public List<String> getPhotoIdList(int count) {
        List<String> photoIdList = new ArrayList<>();
        try {
            OkHttpResponse<JSONArray> response = OkHttp3Manager.parse(OkHttp3Manager.getInstance().get("my_upload/file/fileId/" + count, null));
            if (response.code == 1) {
                for (int index = 0; index < count; index ++) {
                    photoIdList.add(response.t.getString(index));
                }
            }
        }
        catch (Exception ignored) {
        }
        return photoIdList.size() == count ? photoIdList : null;
    }

    /**
     * Never returns null: the map always has handlerId, and gains fileId, fileUrl, legal and md5
     * only when both the OSS upload and the sync post succeed. On any failure or exception the
     * caller sees just handlerId.
     */
    public WritableMap uploadFileAsync(MyOssClient ossClient, String labelId, FileUse fileUse, int handleId, String photoId, String photoPath) {
        WritableMap map = Arguments.createMap();
        map.putInt("handlerId", handleId);
        try (FileInputStream inputStream = new FileInputStream(Uri.parse(photoPath).getPath())) {
            byte[] bytes = new byte[inputStream.available()];
            if (inputStream.read(bytes) >= 0) {
                // The object key is the client's folder, the server id, and the source extension
                // lowercased. For example, photoId "abc" and ".../IMG_1.JPG" give getFilePath() +
                // "/abc.jpg". A path with no "." makes substring(-1) throw, which lands in the
                // catch.
                String aliPath = ossClient.getFilePath() + "/" + photoId + photoPath.substring(photoPath.lastIndexOf(".")).toLowerCase();
                // OSS gets a base64 MD5 for its integrity check, while the backend below receives
                // an uppercase hex MD5 of the same bytes.
                String md5 = BinaryUtil.calculateBase64Md5(bytes);
                if (OssService.upload(ossClient, aliPath, bytes, md5, null) != null) {
                    String hexMd5 = MD5Util.getMD5String(bytes).toUpperCase(Locale.ROOT);
                    String originName = photoPath.substring(photoPath.lastIndexOf("/") + 1);
                    JSONObject oss = new JSONObject();
                    oss.put("albumId", labelId);
                    oss.put("id", photoId);
                    oss.put("compressed", false);
                    oss.put("deviceSerial", "");
                    oss.put("handlerId", handleId);
                    oss.put("md5", hexMd5);
                    oss.put("path", aliPath);
                    oss.put("originName", originName);

                    Map<String, Object> ossMap = new HashMap<>(4);
                    ossMap.put("fileUse", fileUse.name());
                    ossMap.put("userFileBo", oss);
                    OkHttpResponse<JSONObject> response = OkHttp3Manager.parse(OkHttp3Manager.getInstance().post("my_upload/upload/oss/sync", ossMap, null));
                    if (response.code == 1) {
                        map.putString("fileId", photoId);
                        map.putString("fileUrl", response.t.getString("cosUrl"));
                        map.putBoolean("legal", response.t.getBoolean("legal"));
                        map.putString("md5", hexMd5);
                    }
                }
            }
            else {
                MainLog.getInstance().i("uploadPhotoAsync", "toOss -----------> failed");
            }
        }
        catch (Exception e) {
            MainLog.getInstance().e("uploadPhotoAsync", "error", e);
        }
        return map;
    }

    @ReactMethod
    public void downloadAsync(String url, ReadableMap options, final Promise promise) {
        // An empty "album" string selects the DCIM root. Any other value becomes a subfolder of
        // Movies when type is "video", or of Pictures otherwise.
        boolean usingAlbum = !"".equals(options.getString("album"));
        File path;
        if (usingAlbum) {
            if ("video".equals(options.getString("type"))) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            }
            else {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
        } else {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }

        if (usingAlbum) {
            path = new File(path, options.getString("album"));
            // The album folder is created on demand. If it is missing and mkdirs fails, the call
            // rejects before any decoding happens.
            if (!path.exists() && !path.mkdirs()) {
                promise.reject("E_UNABLE_TO_LOAD", "Album Directory not created. Did you request WRITE_EXTERNAL_STORAGE?");
                return;
            }
        }

        if (!path.isDirectory()) {
            promise.reject("E_UNABLE_TO_LOAD", "External media storage directory not available");
            return;
        }

        // A data URI prefix ("data:image/png;base64,") decides the extension and is stripped
        String extension = "jpg";
        if (url.contains(",")) {
            // Only the text before the first comma is checked for "png", and only the part between
            // the first and second comma is kept as the payload. Input with no comma is decoded
            // whole as base64 and saved as jpg.
            String[] temp = url.split(",");
            if (temp[0].contains("png")) {
                extension = "png";
            }
            url = temp[1];
        }

        File imgFile = new File(path, UUID.randomUUID() + "." + extension);
        byte[] imageData = Base64.decode(url, Base64.DEFAULT);
        // The bytes are decoded through BitmapFactory and rewritten by FileUtil, so only decodable
        // images get saved, even when type is "video".
        if (FileUtil.writeBitmap2File(imgFile, BitmapFactory.decodeByteArray(imageData, 0, imageData.length))) {
            // The promise settles inside the scanner callback: it resolves with the content URI
            // once the file is indexed, or rejects if the scanner returns no URI.
            MediaScannerConnection.scanFile(super.getReactApplicationContext(), new String[]{imgFile.getAbsolutePath()}, null, (scannedPath, uri) -> {
                if (uri != null) {
                    promise.resolve(uri.toString());
                } else {
                    promise.reject("E_UNABLE_TO_SAVE", "Could not add image to gallery");
                }
            });
        } else {
            promise.reject("E_UNABLE_TO_SAVE", "Could not add image to gallery");
        }
    }
}
