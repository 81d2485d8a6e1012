/*
 * Obtains temporary OSS credentials from the server endpoint my_utime/oss/init for an album and
 * file use, wraps them in a MyOssClient and uploads files or byte arrays with putObject. Callers
 * first get a client through getMyOssClient, which creates one on first use and refreshes its
 * credentials in place once they expire, then pass it to either upload overload. Failures while
 * fetching or building credentials are written to MainLog and surface as a null client, while
 * upload errors are thrown to the caller.
 */
package com.rallerel.utime.aliyun;

import android.app.Application;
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
import com.rallerel.utime.http.OkHttp3Manager;
import com.rallerel.utime.http.OkHttpResponse;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.util.AppUtil;
import com.rallerel.utime.util.CommonUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * OSS服务接口
 */
public class OssService {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);

    static {
        // The pattern carries no zone field, so the zone is fixed to UTC when the class loads.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * 获取OSS客户端
     *
     * @param client  客户端实例
     * @param albumId 相册ID
     * @param fileUse 文件用途
     * @return OSS客户端实例
     */
    public static MyOssClient getMyOssClient(MyOssClient client, String albumId, FileUse fileUse) {
        Application context = AppUtil.getApplication();
        // Without an Application there is no context to build an OSSClient, so null is returned
        // before any request is made.
        if (context == null) {
            return null;
        }
        if (client == null) {
            return createNewOssClient(context, albumId, fileUse);
        }
        // A client whose expiration equals the current time already counts as expired and is
        // refreshed.
        if (client.expiration <= System.currentTimeMillis()) {
            try {
                JSONObject data = getOssInit(albumId, fileUse);
                if (data != null) {
                    // Only the credentials, expiration and token are replaced; bucket, endpoint,
                    // filePath and region keep their values from creation, and the same OSSClient
                    // instance is reused.
                    client.ossClient.updateCredentialProvider(new OSSStsTokenCredentialProvider(data.getString("accessKeyId"),
                            data.getString("accessKeySecret"), data.getString("securityToken")));
                    client.expiration = data.getLong("expiration");
                    client.securityToken = data.getString("securityToken");
                    return client;
                }
            } catch (Exception e) {
                MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "UPDATE_OSS_CLIENT_ERROR")
                        .put("albumId", albumId)
                        .put("fileUse", fileUse)
                        .put("uid", "#" + UTAppInfoModule.userCode + "#")
                        .put("stext", "#" +
                                "A,OSS初始化失败:" +
                                CommonUtils.getStackTrace(e) +
                                "#")
                        .error(e));
            }
            // A failed refresh yields null rather than the expired client, so callers receive no
            // client from this path.
            return null;
        }
        return client;
    }

    /**
     * 创建OSS客户端
     *
     * @param context Android上下文
     * @param albumId 相册ID
     * @param fileUse 文件用途
     * @return OSS相关参数
     */
    public static MyOssClient createNewOssClient(Context context, String albumId, FileUse fileUse) {
        try {
            JSONObject data = getOssInit(albumId, fileUse);
            if (data != null) {
                MyOssClient client = new MyOssClient();
                // Every key read below must be present in the response; a missing one throws
                // JSONException, which is logged and turns into null.
                String securityToken = data.getString("securityToken");
                client.ossClient = new OSSClient(
                        context,
                        data.getString("endpoint"),
                        new OSSStsTokenCredentialProvider(data.getString("accessKeyId"), data.getString("accessKeySecret"), securityToken),
                        defaultClientConfig()
                );
                client.bucket = data.getString("bucket");
                client.endpoint = data.getString("endpoint");
                client.expiration = data.getLong("expiration");
                client.filePath = data.getString("filePath");
                client.region = data.getString("region");
                client.securityToken = securityToken;
                return client;
            }
            return null;
        } catch (Exception e) {
            MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "CREATE_OSS_CLIENT_ERROR")
                    .put("albumId", albumId)
                    .put("fileUse", fileUse)
                    .put("uid", "#" + UTAppInfoModule.userCode + "#")
                    .put("stext", "#" +
                            "A,OSS初始化失败:" +
                            CommonUtils.getStackTrace(e) +
                            "#")
                    .error(e));
            return null;
        }
    }

    /**
     * 获取OSS初始化数据
     */
    private static JSONObject getOssInit(String albumId, FileUse fileUse) {
        try {
            Map<String, Object> param = new HashMap<>(4);
            param.put("albumId", albumId);
            // The request carries the album id and the enum name of fileUse, for example
            // "ALBUM_ORIGIN".
            param.put("fileUse", fileUse.name());
            OkHttp3Manager manager = OkHttp3Manager.getInstance();
            OkHttpResponse<JSONObject> response = OkHttp3Manager.parse(manager.get("my_utime/oss/init", param));
            // Only response code 1 counts as success and its JSON body is returned; any other code
            // is logged with its code and message and yields null.
            if (response.code == 1) {
                return response.t;
            } else {
                MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "GET_OSS_INIT_FAILED")
                        .put("albumId", albumId)
                        .put("fileUse", fileUse)
                        .put("uid", "#" + UTAppInfoModule.userCode + "#")
                        .put("stext", "#" +
                                "A,OSS-STS初始化失败," +
                                response.code +
                                "," +
                                response.msg +
                                "#")
                        .put("failedCode", response.code)
                        .put("failedMsg", response.msg));
                return null;
            }
        } catch (Exception e) {
            MainLog.getInstance().save(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "GET_OSS_INIT_ERROR")
                    .put("albumId", albumId)
                    .put("fileUse", fileUse)
                    .put("uid", "#" + UTAppInfoModule.userCode + "#")
                    .put("stext", "#" +
                            "A,OSS-STS初始化异常," +
                            CommonUtils.getStackTrace(e) +
                            "#")
                    .error(e));
            return null;
        }
    }

    /**
     * 获取默认配置
     *
     * @return OSS客户端配置
     */
    private static ClientConfiguration defaultClientConfig() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setMaxConcurrentRequest(1); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 错误重试次数
        return conf;
    }

    /**
     * 上传文件，此方法阻塞需异步线程调用
     */
    public static PutObjectResult upload(MyOssClient client, String objectKey, String filePath, String contentMd5, OSSProgressCallback<PutObjectRequest> progressCallback) throws ServiceException, ClientException, IOException {
        // When no MD5 is supplied it is computed from the file as Base64; setting it on the
        // metadata lets OSS reject content that does not match.
        String md5 = contentMd5 == null ? BinaryUtil.calculateBase64Md5(filePath) : contentMd5;
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentMD5(md5);
        PutObjectRequest request = new PutObjectRequest(client.bucket, objectKey, filePath, metadata);
        request.setProgressCallback(progressCallback);
        // Unlike the credential methods, errors here are neither caught nor logged; they propagate
        // to the caller.
        return client.ossClient.putObject(request);
    }

    /**
     * 上传文件，此方法阻塞需异步线程调用
     */
    public static PutObjectResult upload(MyOssClient client, String objectKey, byte[] bytes, String contentMd5, OSSProgressCallback<PutObjectRequest> progressCallback) throws ServiceException, ClientException {
        // Same flow as the file overload, hashing the byte array instead when no MD5 is given.
        String md5 = contentMd5 == null ? BinaryUtil.calculateBase64Md5(bytes) : contentMd5;
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentMD5(md5);
        PutObjectRequest request = new PutObjectRequest(client.bucket, objectKey, bytes, metadata);
        request.setProgressCallback(progressCallback);
        return client.ossClient.putObject(request);
    }

}
