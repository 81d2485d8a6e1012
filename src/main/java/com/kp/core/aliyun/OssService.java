/*
 * Gets temporary OSS credentials from the app's backend and uploads files or byte arrays with
 * them. getMyOssClient decides whether to reuse, refresh or build a MyOssClient. Both the build
 * and refresh paths call getOssInit, which fetches a JSON object from the init endpoint for an
 * album and a FileUse. The resulting client is then passed to one of the upload overloads, which
 * put the object into the client's bucket with a Content-MD5 header.
 */
package com.kp.core.aliyun;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.kp.core.CameraHelper;
import com.rallerel.utime.http.OkHttp3Manager;
import com.rallerel.utime.http.OkHttpResponse;
import com.kp.core.util.LogHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class OssService {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns null if the shared context is unset. With no existing client a new one is built, and
     * a client that has not expired is returned as is. An expired one gets a fresh credential
     * provider and expiration, or the method returns null if the fetch or parsing fails.
     */
    public static MyOssClient getMyOssClient(MyOssClient myOssClient, String albumId, FileUse fileUse) {
        Context context = CameraHelper.context;
        if (context == null) return null;

        if (myOssClient == null) {
            return createNewOssClient(context, albumId, fileUse);
        }

        if (myOssClient.expiration <= System.currentTimeMillis()) {
            try {
                JSONObject ossInit = getOssInit(albumId, fileUse);
                if (ossInit != null) {
                    // Only the credentials inside ossClient and the expiration change; bucket,
                    // endpoint, the key fields and securityToken on the holder keep their earlier
                    // values.
                    myOssClient.ossClient.updateCredentialProvider(new OSSStsTokenCredentialProvider(ossInit.getString("accessKeyId"), ossInit.getString("accessKeySecret"), ossInit.getString("securityToken")));
                    myOssClient.expiration = ossInit.getLong("expiration");
                    return myOssClient;
                }
            } catch (Exception e) {
                LogHelper.e(e);
            }
        }else {
            return myOssClient;
        }
        return null;
    }

    /**
     * Every key read with getString or getLong is required: a missing one throws, the error is
     * logged, and the method returns null. tokenType alone is optional and falls back to "OSS".
     */
    public static MyOssClient createNewOssClient(Context context, String albumId, FileUse fileUse){
        try {
            JSONObject ossInit = getOssInit(albumId, fileUse);
            if (ossInit != null) {
                MyOssClient myOssClient = new MyOssClient();
                String securityToken = ossInit.getString("securityToken");
                OSSClient ossClient = new OSSClient(context, ossInit.getString("endpoint"), new OSSStsTokenCredentialProvider(
                        ossInit.getString("accessKeyId"), ossInit.getString("accessKeySecret"), securityToken), defaultClientConfig());
                myOssClient.ossClient = ossClient;
                myOssClient.accessKey = ossInit.getString("accessKeyId");
                myOssClient.securityKey = ossInit.getString("accessKeySecret");
                myOssClient.bucket = ossInit.getString("bucket");
                myOssClient.endpoint = ossInit.getString("endpoint");
                myOssClient.expiration = ossInit.getLong("expiration");
                myOssClient.filePath = ossInit.getString("filePath");
                myOssClient.region = ossInit.getString("region");
                try {
                    myOssClient.tokenType = ossInit.getString("tokenType");
                } catch (Exception e) {
                    myOssClient.tokenType = "OSS";
                }
                myOssClient.securityToken = securityToken;
                return myOssClient;
            }
        }catch (Exception e) {
            LogHelper.e(e);
        }
        return null;
    }

    /**
     * Sends albumId and the FileUse constant name as request parameters. Only a response code of 1
     * returns the payload. Any exception, including the one a null fileUse causes, is swallowed
     * and the method returns null.
     */
    private static JSONObject getOssInit(String albumId, FileUse fileUse) {
        try {
            Map<String, Object> map = new HashMap<>(4);
            map.put("albumId", albumId);
            map.put("fileUse", fileUse.name());
            OkHttpResponse okHttpResponse = OkHttp3Manager.parse(OkHttp3Manager.getInstance().get("my_utime/oss/init", map));
            if (okHttpResponse.code == 1) {
                return (JSONObject) okHttpResponse.t;
            }
        }catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Limits the client to one concurrent request and at most three retries on error.
     */
    private static ClientConfiguration defaultClientConfig() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setMaxConcurrentRequest(1);
        conf.setMaxErrorRetry(3);
        return conf;
    }

    /**
     * When md5OrNull is null, the Base64 MD5 is computed by reading the file at path, so the whole
     * file is read once before the upload itself.
     */
    public static PutObjectResult upload(MyOssClient myOssClient, String objectKey, String path, String md5OrNull, OSSProgressCallback<PutObjectRequest> callback) throws ServiceException, ClientException, IOException {
        ObjectMetadata metadata = new ObjectMetadata();
        // 设置Content-MD5。
        metadata.setContentMD5(md5OrNull == null ? BinaryUtil.calculateBase64Md5(path) : md5OrNull);
        PutObjectRequest request = new PutObjectRequest(myOssClient.bucket, objectKey, path, metadata);
        request.setProgressCallback(callback);
        return myOssClient.ossClient.putObject(request);
    }

    /**
     * Same flow as the file overload, but when no MD5 is given it is computed over data in memory;
     * no IOException is declared because nothing is read from disk.
     */
    public static PutObjectResult upload(MyOssClient myOssClient, String objectKey, byte[] data, String md5OrNull, OSSProgressCallback<PutObjectRequest> callback) throws ServiceException, ClientException {
        String md5 = md5OrNull == null ? BinaryUtil.calculateBase64Md5(data) : md5OrNull;
        // 创建上传请求
        ObjectMetadata metadata = new ObjectMetadata();
        // 设置Content-MD5。
        metadata.setContentMD5(md5);
        PutObjectRequest request = new PutObjectRequest(myOssClient.bucket, objectKey, data, metadata);
        request.setProgressCallback(callback);
        return myOssClient.ossClient.putObject(request);
    }
}
