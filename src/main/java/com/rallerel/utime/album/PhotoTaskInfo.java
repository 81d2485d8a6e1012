/*
 * Carries one photo from its source to an album on the server. The photo is copied from the phone
 * or fetched from a connected camera into app storage, where a thumbnail and a size-limited upload
 * copy are made. Space and a photo id are then requested from the server, the copy is sent to
 * object storage, and the file is registered and bound to the album and label. Two status fields,
 * getStatus and uploadStatus, record progress, and every upload step runs only while uploadStatus
 * is still UPLOADING, so the first failure ends the chain. Snapshots of the fields go to the React
 * Native module as cached and upload events.
 */
package com.rallerel.utime.album;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.aliyun.FileUse;
import com.rallerel.utime.aliyun.OssService;
import com.rallerel.utime.http.OkHttp3Manager;
import com.rallerel.utime.http.OkHttpResponse;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.CameraUtil;
import com.rallerel.utime.rn.UTAlbumCameraModule;
import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.util.AppUtil;
import com.rallerel.utime.util.CommonUtils;
import com.rallerel.utime.util.FileUtil;
import com.rallerel.utime.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per photo task; equality and hash depend only on taskId.
 */
public class PhotoTaskInfo {

    /**
     * Identity of the task; generated in the constructor when null, and the only field used by
     * equals and hashCode.
     */
    private final String taskId;
    /**
     * Handle passed to the camera's getObject for non-phone sources; generated when the caller
     * passes 0.
     */
    private final int objectHandler;
    private final String objectId;

    private final String deviceSerial;
    private final String albumId;
    private String labelId;
    /**
     * Pixel limit for either side; a larger image is scaled with FileUtil.compress before upload.
     */
    private final int maxSize;

    private final Camera.ConnectType connectType;
    /**
     * Source of a phone photo, set through setPhoneOriginalPath; its scheme picks the copy route
     * in getPhoto.
     */
    private Uri originalUri;
    private PhotoGetStatus getStatus = PhotoGetStatus.NONE;
    private String photoName;
    /**
     * File extension taken from photoName, with heic/heif relabelled to jpg; used for the format
     * check and the storage object name.
     */
    private String format;
    private String ossPath;
    private int width;
    private int height;
    private String originPath;
    private int length;
    /**
     * MD5 of the original bytes as read, sent to the server in savePhotoInfo even when a scaled
     * copy is uploaded.
     */
    private String md5;
    /**
     * The file actually uploaded, named from originPath with "origin" replaced by "compress"; it
     * holds either the scaled image or an unchanged copy of the original bytes.
     */
    private String compressPath;
    /**
     * Base64 MD5 of the bytes in compressPath, sent as Content-MD5 with the upload request.
     */
    private String ossMd5;
    private String thumbPath;

    private String photoId;
    /**
     * Upload percentage from 0 to 100, updated by the progress callback.
     */
    private int ossProgress = 0;
    private PhotoUploadStatus uploadStatus = PhotoUploadStatus.WAITING;
    private UploadFailedCode failedCode = UploadFailedCode.NONE;
    private String failedReason;
    /**
     * Running storage request, kept so onUploadCancel can abort it; cleared in the success
     * callback.
     */
    private OSSAsyncTask<PutObjectResult> ossAsyncTask;

    private int cacheIndex;
    private long updateTime;
    /**
     * Set on cancel and on history reset, cleared on resume; read by other code through
     * isOnlyCache.
     */
    private boolean onlyCache;

    /**
     * A null taskId or a zero objectHandler is replaced by a generated value, so both are always
     * set after construction.
     */
    public PhotoTaskInfo(Camera.ConnectType connectType, String taskId, boolean onlyCache, String albumId,
                         String labelId, String deviceSerial, int objectHandler, String objectId, int maxSize) {
        this.connectType = connectType;
        this.taskId = taskId == null ? CommonUtils.createTaskId() : taskId;
        this.onlyCache = onlyCache;
        this.albumId = albumId;
        this.labelId = labelId;
        this.deviceSerial = deviceSerial;
        this.objectHandler = objectHandler == 0 ? CommonUtils.createObjectHandler() : objectHandler;
        this.objectId = objectId;
        this.maxSize = maxSize;
    }

    /**
     * Only the scheme and path of the parsed URI are used later, in getPhoto and
     * getPhonePhotoFromFile.
     */
    void setPhoneOriginalPath(String path) {
        originalUri = Uri.parse(path);
    }

    /**
     * A restored record that was in BEGIN or UPLOADING goes back to WAITING and is marked
     * cache-only; records in any other status keep their stored state.
     */
    void onHistoryRecodeReset() {
        if (uploadStatus == PhotoUploadStatus.BEGIN || uploadStatus == PhotoUploadStatus.UPLOADING) {
            uploadStatus = PhotoUploadStatus.WAITING;
            onlyCache = true;
        }
    }

    /**
     * Clears the previous failure, takes the new label and persists BEGIN through
     * UploadSqliteManager before the upload is started again.
     */
    void onUploadResume(String labelId) {
        onlyCache = false;
        this.labelId = labelId;
        uploadStatus = PhotoUploadStatus.BEGIN;
        failedCode = UploadFailedCode.NONE;
        failedReason = null;
        UploadSqliteManager.update(this);
    }

    /**
     * Returns whether the cancel had any effect. A waiting or begun task just reverts to
     * cache-only WAITING. For a running upload, failedCode is set to USER_CANCELED before the task
     * is cancelled, so the storage onFailure callback finds it no longer NONE and does not
     * overwrite the reason. Finished or failed tasks return false.
     */
    boolean onUploadCancel() {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onUploadCancel")
                .put("taskId", taskId).put("uploadStatus", uploadStatus).put("photoName", photoName));
        switch (uploadStatus) {
            case WAITING:
            case BEGIN:
                onlyCache = true;
                uploadStatus = PhotoUploadStatus.WAITING;
                return true;
            case UPLOADING:
                onUploadFailed(UploadFailedCode.USER_CANCELED, null);
                if (ossAsyncTask != null) {
                    ossAsyncTask.cancel();
                }
                return true;
            default:
                return false;
        }
    }

    /***************************[PTP] 准备文件部分*****************************************/

    void onPhotoFileGot(String photoName, String thumbPath, String originPath, int width, int height) {
        this.photoName = photoName;
        this.thumbPath = thumbPath;
        this.originPath = originPath;
        this.width = width;
        this.height = height;

        // Text after the last dot; a name without a dot gives lastIndexOf -1, so the whole name
        // becomes the format. Example: "IMG_1.HEIC" gives "HEIC", which is then relabelled "jpg".
        // Only the label changes here.
        this.format = photoName.substring(photoName.lastIndexOf(".") + 1);
        if ("heic".equalsIgnoreCase(format) || "heif".equalsIgnoreCase(format)) {
            //转jpg格式
            format = "jpg";
        }
        getStatus = PhotoGetStatus.GOT;
        // The thumbnail is made before the notification so that thumbPath is already set in the
        // notify map.
        createThumbPhoto();
        onCachedNotify();
    }

    private void createThumbPhoto() {
        if (thumbPath == null) {
            this.thumbPath = originPath.replace("origin", "thumb");
            try (FileInputStream in = new FileInputStream(originPath.replace("file://", ""))) {
                Bitmap src = BitmapFactory.decodeStream(in);
                Bitmap bitmap = FileUtil.compress(src, 300);
                FileUtil.writeBitmap2File(new File(thumbPath), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks both the fetch and the upload as failed; phone sources send no cached event on
     * failure, camera sources do.
     */
    void onPhotoFileGetFailed(String reason) {
        getStatus = PhotoGetStatus.GET_FAILED;
        onUploadFailed(UploadFailedCode.DEVICE_PHOTO_READ_FAILED, reason);
        if (connectType != Camera.ConnectType.PHONE) {
            onCachedNotify();
        }
    }

    /**
     * Persists BEGIN before the upload runs and logs the start for this album and photo.
     */
    void onUploadBegin() {
        this.uploadStatus = PhotoUploadStatus.BEGIN;
        UploadSqliteManager.update(this);
        MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "UPLOAD_BEGIN")
                .put("userCode", UTAppInfoModule.userCode).put("albumId", albumId)
                .put("taskId", taskId).put("photoName", photoName));
    }

    /**
     * Deletes the original and the compressed copy but keeps the thumbnail.
     */
    private void onUploadSuccessful() {
        this.uploadStatus = PhotoUploadStatus.SUCCESSFUL;
        cacheFileDelete(true, false, true);
        MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "UPLOAD_SUCCESSFUL")
                .put("userCode", UTAppInfoModule.userCode).put("albumId", albumId)
                .put("taskId", taskId).put("photoName", photoName)
                .put("photoId", photoId).put("ossPath", ossPath));
    }

    /**
     * Deletes only the compressed copy, keeping the original and the thumbnail so getPhotoInfo can
     * rebuild the upload file. A null reason falls back to the code's own text, though the log
     * records the reason as passed, with "" for null.
     */
    private void onUploadFailed(UploadFailedCode failedCode, String failedReason) {
        this.uploadStatus = PhotoUploadStatus.FAILED;
        this.failedCode = failedCode;
        this.failedReason = failedReason == null ? failedCode.getReason() : failedReason;
        cacheFileDelete(false, false, true);
        MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "UPLOAD_FAILED")
                .put("userCode", UTAppInfoModule.userCode).put("albumId", albumId)
                .put("taskId", taskId).put("photoName", photoName)
                .put("photoId", photoId == null ? "" : photoId).put("ossPath", ossPath == null ? "" : ossPath)
                .put("failedCode", failedCode).put("failedReason", failedReason == null ? "" : failedReason));
    }

    /**
     * Phone photos are copied on UPLOAD_THREAD and end in onPhotoFileGot or onPhotoFileGetFailed.
     * For a camera, this method only issues the getObject request with the UPLOAD operation and
     * does not receive the file itself. A missing camera fails at once.
     */
    void getPhoto() {
        getStatus = PhotoGetStatus.GETTING;
        if (connectType == Camera.ConnectType.PHONE) {
            MainThread.UPLOAD_THREAD.execute(() -> {
                Application application = AppUtil.getApplication();
                if (application != null) {
                    MainLog.getInstance().save(new MainLog.LogMap("PTP", "getPhoto.1")
                            .put("originalUri", originalUri.getPath()));
                    // content URIs go through the media store, file URIs are copied directly, and
                    // any other scheme fails.
                    if ("content".equalsIgnoreCase(originalUri.getScheme())) {
                        getPhonePhotoFromContent(application);
                    } else if ("file".equalsIgnoreCase(originalUri.getScheme())) {
                        getPhonePhotoFromFile();
                    } else {
                        onPhotoFileGetFailed("手机内照片读取异常.2");
                    }
                } else {
                    onPhotoFileGetFailed("手机内照片读取异常.1");
                }
            });
        } else {
            Camera camera = CameraService.getCamera();
            if (camera != null) {
                camera.getObject(objectHandler, CameraAction.GetObjectOperation.UPLOAD);
            } else {
                onPhotoFileGetFailed("相机已断开连接");
            }
        }
    }

    /**
     * Queries the DATA path and display name of the first row. If a DATA path exists, that file is
     * copied into the app's origin directory. Otherwise the content is streamed from the URI under
     * the display name. Both routes pass 100 for width and height, which getPhotoInfo overwrites
     * from the decoded bitmap. A null or empty cursor, or any exception, fails the fetch with a
     * distinct reason.
     */
    private void getPhonePhotoFromContent(Application application) {
        String[] columns = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
        try (Cursor cursor = application.getContentResolver()
                .query(originalUri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // 获取到file://类型的路径
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                final String photoPath = dataIndex > -1 ? cursor.getString(dataIndex) : null;
                if (photoPath != null) {
                    String photoPath1 = cursor.getString(dataIndex);
                    String photoName1 = photoPath1.substring(photoPath1.lastIndexOf("/") + 1);
                    File file11 = CameraUtil.getObjectFile(albumId, deviceSerial, CameraUtil.ObjectType.origin, photoName1);
                    if (FileUtil.copy(new File(photoPath1), file11)) {
                        //复制到app沙盒目录成功，路径写到path字段
                        onPhotoFileGot(file11.getName(), null, file11.getPath(), 100, 100);
                    } else {
                        onPhotoFileGetFailed("手机内照片读取异常.6");
                    }
                } else {
                    int i = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    String photoName2 = cursor.getString(i);
                    File file11 = CameraUtil.getObjectFile(albumId, deviceSerial, CameraUtil.ObjectType.origin, photoName2);
                    if (FileUtil.writeToFile(originalUri, file11)) {
                        //复制到app沙盒目录成功，路径写到path字段
                        onPhotoFileGot(photoName2, null, file11.getPath(), 100, 100);
                    } else {
                        //拷贝失败
                        onPhotoFileGetFailed("手机内照片读取异常.5");
                    }
                }
            } else {
                //获取不到照片
                onPhotoFileGetFailed("手机内照片读取异常.4");
            }
        } catch (Exception e) {
            // Also covers a missing DISPLAY_NAME column, since getColumnIndexOrThrow throws inside
            // this try.
            onPhotoFileGetFailed("手机内照片读取异常.3");
        }
    }

    /**
     * Copies the file named by the URI path into the app's origin directory under its last path
     * segment.
     */
    private void getPhonePhotoFromFile() {
        String path = originalUri.getPath();
        String photoName2 = path.substring(path.lastIndexOf("/") + 1);
        File file11 = CameraUtil.getObjectFile(albumId, deviceSerial, CameraUtil.ObjectType.origin, photoName2);
        if (FileUtil.copy(new File(path), file11)) {
            //复制到app沙盒目录成功，路径写到path字段
            onPhotoFileGot(file11.getName(), null, file11.getPath(), 100, 100);
        } else {
            onPhotoFileGetFailed("手机内照片读取异常.7");
        }
    }

    /***************************[PTP] 上传部分*****************************************/

    void uploadPhoto() {
        uploadStatus = PhotoUploadStatus.UPLOADING;
        //0. 初始化sts
        AlbumCameraManager.myOssClient = OssService
                .getMyOssClient(AlbumCameraManager.myOssClient, albumId, FileUse.ALBUM_ORIGIN);
        if (AlbumCameraManager.myOssClient == null) {
            onUploadFailed(UploadFailedCode.UPLOAD_FAILED, "OSS初始化失败");
            return;
        }

        if (uploadStatus == PhotoUploadStatus.UPLOADING) {
            getPhotoInfo();
        }

        if (uploadStatus == PhotoUploadStatus.UPLOADING) {
            checkAlbumSpace();
        }

        if (uploadStatus == PhotoUploadStatus.UPLOADING) {
            getPhotoIdFromServer();
        }

        if (uploadStatus == PhotoUploadStatus.UPLOADING) {
            // The upload blocks in waitUntilFinished, so it and the two server calls that follow
            // run on UPLOAD_THREAD.
            MainThread.UPLOAD_THREAD.execute(() -> {
                uploadPhotoToOss();
                if (uploadStatus == PhotoUploadStatus.UPLOADING) {
                    savePhotoInfo();
                }
                if (uploadStatus == PhotoUploadStatus.UPLOADING) {
                    bingPhotoToAlbum();
                }
            });
        }
    }

    /**
     * Accepts only jpg/jpeg labels, which includes relabelled HEIC/HEIF. Reads the whole original,
     * decodes it for its size and writes compressPath. Both length and ossMd5 then describe the
     * file to be uploaded. Any exception, including a null bitmap from a failed decode, ends as
     * READ_ERROR.
     */
    private void getPhotoInfo() {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "getPhotoInfo")
                .put("format", format).put("originPath", originPath));
        if (!"JPG".equalsIgnoreCase(format) && !"JPEG".equalsIgnoreCase(format)) {
            onUploadFailed(UploadFailedCode.UNSUPPORTED_FORMAT, "当前只支持JPG/JPEG/HEIC/HEIF格式的图片。");
            return;
        }
        try (FileInputStream inputStream = new FileInputStream(originPath.replace("file://", ""))) {

            // available() gives the remaining byte count of the file stream, and a single read
            // fills the buffer.
            length = inputStream.available();
            byte[] bytes = new byte[length];
            int read = inputStream.read(bytes);
            if (read < 0) {
                onUploadFailed(UploadFailedCode.READ_FAILED, null);
                return;
            }

            Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, length);
            width = src.getWidth();
            height = src.getHeight();

            if (width == 0 || height == 0) {
                onUploadFailed(UploadFailedCode.OVER_SIZE, String.format(Locale.CHINA, "宽:%d,高:%d", width, height));
                return;
            }

            compressPath = originPath.replace("origin", "compress");
            // Example with maxSize 4096: 6000x4000 is scaled and rewritten, while 3000x2000 is
            // copied byte for byte.
            if (width > maxSize || height > maxSize) {
                src = FileUtil.compress(src, maxSize);
                File file = new File(compressPath);
                FileUtil.writeBitmap2File(file, src);
                FileUtil.copyExif(originPath, compressPath);
                //重新获取长度
                length = (int) file.length();
                ossMd5 = BinaryUtil.calculateBase64Md5(compressPath);
            } else {
                File file = new File(compressPath);
                FileUtil.writeBytes2File(file, bytes);
                ossMd5 = BinaryUtil.calculateBase64Md5(bytes);
            }
            // 31457280 is 30 * 1024 * 1024 bytes. For example, 31457281 bytes fails and is shown
            // as "(30.00M)".
            if (length > 31457280) {
                onUploadFailed(UploadFailedCode.OVER_LENGTH, String.format(Locale.CHINA, "(%.2fM)", length * 1.0 / 1024 / 1024));
                return;
            }
            // Overwrites the dimensions with those of the possibly scaled bitmap, so the notify
            // map shows the uploaded size.
            this.width = src.getWidth();
            this.height = src.getHeight();

            // Uses the original bytes, not the compressed file, for the MD5 sent in savePhotoInfo.
            md5 = MD5Util.getMD5String(bytes);
        } catch (Exception e) {
            onUploadFailed(UploadFailedCode.READ_ERROR, "当前图片文件不存在或者已损坏，请重新选择上传！");
        }
    }

    /**
     * 服务器检查照片是否可以上传
     */
    private void checkAlbumSpace() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("albumId", albumId);
            OkHttpResponse<JSONObject> response = OkHttp3Manager.parse(OkHttp3Manager.getInstance()
                    .get("my_utime/user/goods/album/user/space", map));
            if (response.code == 1) {
                int uploadPhotoCount = response.t.getInt("uploadPhotoCount");
                long surplusSpace = response.t.getLong("surplusSpace");
                if (uploadPhotoCount < 1) {
                    onUploadFailed(UploadFailedCode.ALBUM_SPACE_FULL, "相册照片数量已满！");
                    return;
                }
                if (surplusSpace < length) {
                    onUploadFailed(UploadFailedCode.ALBUM_SPACE_FULL, "账号云存储空间已满！");
                }
            } else {
                onUploadFailed(UploadFailedCode.ALBUM_SPACE_FULL, response.code + "-" + response.msg);
            }
        } catch (Exception e) {
            onUploadFailed(UploadFailedCode.HTTP_ERROR, e.getMessage());
        }
    }

    /**
     * 图片id
     */
    private void getPhotoIdFromServer() {
        try {
            OkHttpResponse<JSONArray> response = OkHttp3Manager.parse(OkHttp3Manager.getInstance()
                    .get("my_upload/file/fileId/1", null));
            if (response.code == 1) {
                photoId = response.t.getString(0);
                ossPath = AlbumCameraManager.myOssClient.getFilePath() + "/" + photoId + "." + format;
            } else {
                onUploadFailed(UploadFailedCode.SAVED_FAILED, response.code + "-" + response.msg);
            }
        } catch (Exception e) {
            onUploadFailed(UploadFailedCode.SAVED_ERROR, e.getMessage());
        }
    }

    /**
     * Content-MD5 lets storage reject a body whose digest differs from ossMd5.
     */
    private void uploadPhotoToOss() {
        // 构造上传请求，bucket为OSS上的bucket、object为上传文件路径（即ObjectKey）以及本地文件路径localFile
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentMD5(ossMd5);
        PutObjectRequest put = new PutObjectRequest(AlbumCameraManager.myOssClient.getBucket(), ossPath, compressPath, metadata);
        AtomicLong lastNotifyTime = new AtomicLong(System.currentTimeMillis());
        // 设置上传过程回调
        put.setProgressCallback((request, currentSize, totalSize) -> {
            // Integer percent. For example, 512 of 2048 bytes gives 25.
            ossProgress = (int) (currentSize * 100L / totalSize);
            long currentTimeMillis = System.currentTimeMillis();
            // Throttles events to at most one per 20 ms, but 100 always notifies. The AtomicLong
            // keeps the last send time across callback invocations.
            if (ossProgress == 100 || currentTimeMillis >= lastNotifyTime.get() + 20) {
                onUploadNotify();
                lastNotifyTime.set(currentTimeMillis);
            }
        });

        OSSAsyncTask<PutObjectResult> task = AlbumCameraManager.myOssClient.getOssClient().asyncPutObject(put,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // Success only clears the task; the status stays UPLOADING so saving and binding
                // go ahead.
                ossAsyncTask = null;
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Skipped when a failure is already recorded, as after a user cancel. A service
                // error code takes precedence over the client message.
                if (failedCode == UploadFailedCode.NONE) {
                    String failedReason = null;
                    if (clientException != null) {
                        String message = clientException.getMessage();
                        failedReason = "Client:" + message;
                    }
                    if (serviceException != null) {
                        failedReason = serviceException.getErrorCode();
                    }
                    MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "UPLOAD_TO_OSS_FAILED")
                            .put("albumId", albumId).put("userCode", UTAppInfoModule.userCode)
                            .put("photoId", photoId)
                            .put("photoName", photoName).put("ossPath", ossPath)
                            .put("tokenExpiration", AlbumCameraManager.myOssClient.getExpiration())
                            .put("failedReason", failedReason));
                    onUploadFailed(UploadFailedCode.UPLOAD_FAILED, ErrorCodeToShowText(failedReason));
                }
            }
        });
        ossAsyncTask = task;
        // Blocks until the request finishes, so savePhotoInfo and bingPhotoToAlbum run only after
        // the upload.
        task.waitUntilFinished();
    }

    /**
     * Maps storage error codes to display text. Any unmatched string is returned unchanged, for
     * example the "Client:..." reasons built from client exceptions.
     */
    private static String ErrorCodeToShowText(String errorCode) {
        if ("AccessDenied".equals(errorCode)) {
            return "拒绝访问。";
        } else if (errorCode.equals("BucketAlreadyExists")) {
            return "Bucket已经存在。";
        } else if (errorCode.equals("BucketNotEmpty")) {
            return "Bucket不为空。";
        } else if (errorCode.equals("EntityTooLarge")) {
            return "实体过大。";
        } else if (errorCode.equals("EntityTooSmall")) {
            return "实体过小。";
        } else if (errorCode.equals("FieldItemTooLong")) {
            return "Post请求中表单域过大。";
        } else if (errorCode.equals("FilePartInterity")) {
            return "文件Part已改变。";
        } else if (errorCode.equals("FilePartNotExist")) {
            return "FilePartNotExist。";
        } else if (errorCode.equals("FilePartStale")) {
            return "文件Part过时。";
        } else if (errorCode.equals("IncorrectNumberOfFilesInPOSTRequest")) {
            return "Post请求中文件个数非法。";
        } else if (errorCode.equals("InvalidArgument")) {
            return "参数格式错误。";
        } else if (errorCode.equals("InvalidAccessKeyId")) {
            return "AccessKeyId不存在。";
        } else if (errorCode.equals("InvalidBucketName")) {
            return "无效的Bucket名字。";
        } else if (errorCode.equals("InvalidDigest")) {
            return "无效的摘要。";
        } else if (errorCode.equals("InvalidEncryptionAlgorithmError")) {
            return "指定的熵编码加密算法错误。";
        } else if (errorCode.equals("InvalidObjectName")) {
            return "无效的Object名字。";
        } else if (errorCode.equals("InvalidPart")) {
            return "无效的Part。";
        } else if (errorCode.equals("InvalidPartOrder")) {
            return "无效的part顺序。";
        } else if (errorCode.equals("InvalidPolicyDocument")) {
            return "无效的Policy文档。";
        } else if (errorCode.equals("InvalidTargetBucketForLogging")) {
            return "Logging操作中有无效的目标Bucket。";
        } else if (errorCode.equals("InternalError")) {
            return "OSS内部发生错误。";
        } else if (errorCode.equals("MalformedXML")) {
            return "XML格式非法。";
        } else if (errorCode.equals("MalformedPOSTRequest")) {
            return "Post请求的body格式非法。";
        } else if (errorCode.equals("MaxPOSTPreDataLengthExceededError")) {
            return "Post请求上传文件内容之外的body过大。";
        } else if (errorCode.equals("MethodNotAllowed")) {
            return "不支持的方法。";
        } else if (errorCode.equals("MissingArgument")) {
            return "缺少参数。";
        } else if (errorCode.equals("MissingContentLength")) {
            return "缺少内容长度。";
        } else if (errorCode.equals("NoSuchBucket")) {
            return "Bucket不存在。";
        } else if (errorCode.equals("NoSuchKey")) {
            return "文件不存在。";
        } else if (errorCode.equals("NoSuchUpload")) {
            return "Multipart Upload ID不存在。";
        } else if (errorCode.equals("NotImplemented")) {
            return "无法处理的方法。";
        } else if (errorCode.equals("PreconditionFailed")) {
            return "预处理错误。";
        } else if (errorCode.equals("RequestTimeTooSkewed")) {
            return "发起请求的时间和服务器时间超出15分钟。";
        } else if (errorCode.equals("RequestTimeout")) {
            return "请求超时。";
        } else if (errorCode.equals("RequestIsNotMultiPartContent")) {
            return "Post请求content-type非法。";
        } else if (errorCode.equals("SignatureDoesNotMatch")) {
            return "签名错误。";
        } else if (errorCode.equals("TooManyBuckets")) {
            return "用户的Bucket数目超过限制。";
        }
        return errorCode;
    }

    /**
     * Registers the uploaded object with the server in a one-item ossFileList. compressed is sent
     * as false. A code other than 1 gives SAVED_FAILED, and IO or JSON errors give SAVED_ERROR.
     */
    private void savePhotoInfo() {
        try {
            JSONArray fileList = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("id", photoId);
            object.put("taskId", taskId);
            object.put("handlerId", objectHandler);
            object.put("compressed", false);
            object.put("deviceSerial", deviceSerial);
            object.put("md5", md5);
            object.put("path", ossPath);
            object.put("originName", photoName);
            fileList.put(object);
            Map<String, Object> map = new HashMap<>(4);
            map.put("fileUse", FileUse.ALBUM_ORIGIN.name());
            map.put("ossFileList", fileList);
            OkHttpResponse response = OkHttp3Manager.parse(OkHttp3Manager.getInstance()
                    .post("my_upload/upload/oss", map, null));
            if (response.code != 1) {
                onUploadFailed(UploadFailedCode.SAVED_FAILED, response.code + "-" + response.msg);
            }
        } catch (IOException | JSONException e) {
            onUploadFailed(UploadFailedCode.SAVED_ERROR, e.getMessage());
        }
    }

    /**
     * Binds photoId to the album and label. A response code of 1 here is the only path to
     * onUploadSuccessful.
     */
    private void bingPhotoToAlbum() {
        try {
            Map<String, Object> map = new HashMap<>(4);
            map.put("albumId", albumId);
            map.put("labelId", labelId);
            JSONArray photoIdList = new JSONArray();
            photoIdList.put(photoId);
            map.put("photoIdList", photoIdList);
            OkHttpResponse response = OkHttp3Manager.parse(OkHttp3Manager.getInstance()
                    .post("my_utime/album/photo", map, null));
            if (response.code == 1) {
                onUploadSuccessful();
            } else {
                onUploadFailed(UploadFailedCode.BIND_FAILED, response.code + "-" + response.msg);
            }
        } catch (IOException e) {
            onUploadFailed(UploadFailedCode.BIND_ERROR, e.getMessage());
        }
    }

    /***************************[PTP] Notify RN部分*****************************************/

    private void onCachedNotify() {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onCachedNotify")
                .put("taskId", taskId).put("uploadStatus", uploadStatus).put("photoName", photoName));
        WritableMap map = buildNotifyMap();
        map.putInt("cacheNotifyIndex", AlbumCameraManager.CACHE_NOTIFY_INDEX.incrementAndGet());
        UTAlbumCameraModule instance = UTAlbumCameraModule.getInstance();
        if (instance != null) {
            instance.onUploadTaskNotify(MainMessage.MessageType.ALBUM_ON_OBJECT_CACHED.getRnEventType(), map);
        }
    }

    /**
     * Sends the current snapshot without a cache index; it is called from the throttled progress
     * callback.
     */
    void onUploadNotify() {
        UTAlbumCameraModule instance = UTAlbumCameraModule.getInstance();
        if (instance != null) {
            instance.onUploadTaskNotify(MainMessage.MessageType.ALBUM_ON_OBJECT_UPLOAD.getRnEventType(), buildNotifyMap());
        }
    }

    /**
     * Each flag selects one of the three local files. Null paths and files that don't exist are
     * skipped, and the result of delete is not checked.
     */
    void cacheFileDelete(boolean origin, boolean thumb, boolean compress) {
        if (origin && originPath != null) {
            File originFile = new File(originPath);
            if (originFile.exists()) {
                originFile.delete();
            }
        }
        if (thumb && thumbPath != null) {
            File originFile = new File(thumbPath);
            if (originFile.exists()) {
                originFile.delete();
            }
        }
        if (compress && compressPath != null) {
            File originFile = new File(compressPath);
            if (originFile.exists()) {
                originFile.delete();
            }
        }
    }

    public WritableMap buildNotifyMap() {
        WritableMap map = Arguments.createMap();
        //地址
        map.putString("taskId", taskId);
        map.putInt("objectHandler", objectHandler);
        map.putString("objectId", objectId);
        //相片描述信息
        map.putString("photoName", photoName);
        map.putString("thumbPath", "file://" + thumbPath);
        if (originPath != null) {
            map.putString("originPath", "file://" + originPath);
        }
        map.putInt("width", width);
        map.putInt("height", height);
        //上传结果
        map.putString("res", uploadStatus.name());
        map.putInt("uploadProgress", ossProgress);
        map.putInt("failedCode", failedCode.getValue());
        map.putString("failedBaseMsg", failedCode.getReason());
        map.putString("failedReason", failedReason);
        return map;
    }

    /***************************[PTP] getter&setter*****************************************/

    public String getTaskId() {
        return taskId;
    }

    public boolean isOnlyCache() {
        return onlyCache;
    }

    /**
     * Changing the cache flag also stamps updateTime with the current time.
     */
    public void setOnlyCache(boolean onlyCache) {
        this.onlyCache = onlyCache;
        updateTime = System.currentTimeMillis();
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getObjectHandler() {
        return objectHandler;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public Camera.ConnectType getConnectType() {
        return connectType;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getOriginPath() {
        return originPath;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }

    public PhotoGetStatus getGetStatus() {
        return getStatus;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getOssPath() {
        return ossPath;
    }

    public void setOssPath(String ossPath) {
        this.ossPath = ossPath;
    }

    public PhotoUploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(PhotoUploadStatus uploadStatus) {
        // A null status is stored as WAITING, so uploadStatus is never null after this call.
        this.uploadStatus = uploadStatus == null ? PhotoUploadStatus.WAITING : uploadStatus;
    }

    public UploadFailedCode getFailedCode() {
        return failedCode;
    }

    public void setFailedCode(UploadFailedCode failedCode) {
        this.failedCode = failedCode;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public int getCacheIndex() {
        return cacheIndex;
    }

    public void setCacheIndex(int cacheIndex) {
        this.cacheIndex = cacheIndex;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhotoTaskInfo that = (PhotoTaskInfo) o;
        // Two tasks with the same taskId are equal even if their other fields differ.
        return taskId.equals(that.taskId);
    }

    @Override
    public int hashCode() {
        return taskId.hashCode();
    }

    @Override
    public String toString() {
        return "{taskId=" + taskId + ", objectHandler=" + 1 + ", getStatus=" + getStatus + ", uploadStatus=" + uploadStatus + "}";
    }

}
