/*
 * Wraps one shared OSS client bound to a fixed bucket. initialization builds the client with STS
 * temporary credentials and fixed timeouts. The other methods download objects, upload files or
 * byte arrays, request server-side resized copies of large images, and build random object keys.
 * The credential provider fetches a token over HTTP whenever the SDK asks for one. UTAppInfoModule
 * uses download for APK updates, and UTOssModule pairs getRandomFilePath with asyncPutFile for
 * uploads. getInstance returns null until initialization has run.
 */
package com.rallerel.utime.aliyun.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ImagePersistRequest;
import com.alibaba.sdk.android.oss.model.ImagePersistResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.rallerel.utime.utils.UTLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class OssManager {
    /**
     * Created once by initialization; later calls keep the first instance.
     */
    private static OssManager mOssManager;
    /**
     * Alphabet for the six random characters in getRandomFilePath.
     */
    private static final String BASE_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Supplies the year-month folder segment of the keys built by getRandomFilePath.
     */
    private final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("yyyyMM", Locale.CHINA);
    private final OSS mOss;

    private OssManager(OSS oss) {
        this.mOss = oss;
    }

    public static OssManager getInstance() {
        return OssManager.mOssManager;
    }

    public static void initialization(Context context) {
        if (OssManager.mOssManager == null) {
            // 获取个人STS的信息返回
            OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
                @Override
                public OSSFederationToken getFederationToken() {
                    // A token is returned only when the response JSON has code 1. Any other code,
                    // or a network or parse error (which is logged), yields null.
                    OSSFederationToken token = null;

                    try {
                        URL stsUrl = new URL("https://sts.example/my/my_upload/upload/oss?fileUse=USER");//这里写你自己的sts服务的地址
                        HttpURLConnection ossConn = (HttpURLConnection) stsUrl.openConnection();
                        InputStream input = ossConn.getInputStream();
                        String jsonText = IOUtils.readStreamAsString(input, "utf-8");
                        input.close();
                        ossConn.disconnect();
                        JSONObject jsonObjs = new JSONObject(jsonText);
                        int code = jsonObjs.getInt("code");
                        if (code == 1) {
                            JSONObject data = jsonObjs.getJSONObject("data");
                            String ak = data.getString("accessKeyId");
                            String sk = data.getString("accessKeySecret");
                            String securityToken = data.getString("securityToken");
                            String expiration = data.getString("expiration");
                            return new OSSFederationToken(ak, sk, securityToken, expiration);
                        }
                    } catch (Exception e) {
                        UTLog.e(e);
                    }
                    return token;
                }
            };
            // Both timeouts are 30 seconds, up to 30 requests run at once, and a failed request is
            // retried at most twice.
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(30 * 1000); // 连接超时
            conf.setSocketTimeout(30 * 1000); // socket超时
            conf.setMaxConcurrentRequest(30); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后最大重试次数

            // The client is bound to a fixed regional endpoint, and SDK logging is switched on
            // once the client exists.
            OssManager.mOssManager = new OssManager(
                    new OSSClient(context, "https://oss-cn-shanghai.aliyuncs.com", credentialProvider, conf)
            );
            OSSLog.enableLog();
        }
    }

    /**
     * key is the object key within the fixed bucket. waitUntilFinished holds the calling thread
     * until the request completes, even though the request is started asynchronously.
     */
    public void download(String key, OSSProgressCallback<GetObjectRequest> onProgress, OSSCompletedCallback<GetObjectRequest, GetObjectResult> onCompleted) {
        GetObjectRequest get = new GetObjectRequest("yhmy-utime", key);
        // 开启资源的CRC校验
        get.setCRC64(OSSRequest.CRC64Config.YES);
        get.setProgressListener(onProgress);
        OSSAsyncTask task = this.mOss.asyncGetObject(get, onCompleted);
        task.waitUntilFinished();
    }

    public void asyncPutFile(String ossPath, String path, OSSProgressCallback<PutObjectRequest> onProgress, OSSCompletedCallback<PutObjectRequest, PutObjectResult> onCompleted) {
        // Returns without calling either callback when the key or path is empty or the file does
        // not exist, so a caller waiting on onCompleted gets no answer.
        if (ossPath == null || "".equals(ossPath)) {
            return;
        }
        if (path == null || "".equals(path)) {
            return;
        }
        if (!new File(path).exists()) {
            return;
        }
        PutObjectRequest request = new PutObjectRequest("yhmy-utime", ossPath, path);
        asyncPutFile(request, onProgress, onCompleted);
    }

    public void asyncPutFile(String ossPath, byte[] bytes, OSSProgressCallback<PutObjectRequest> onProgress, OSSCompletedCallback<PutObjectRequest, PutObjectResult> onCompleted) {
        if (ossPath == null || "".equals(ossPath)) {
            return;
        }
        // Only null bytes are rejected; an empty array is still uploaded.
        if (bytes == null) {
            return;
        }

        PutObjectRequest request = new PutObjectRequest("yhmy-utime", ossPath, bytes);
        asyncPutFile(request, onProgress, onCompleted);
    }

    /**
     * Shared by both public overloads: it turns on CRC64 checks, attaches the progress callback
     * and starts the upload without waiting.
     */
    private void asyncPutFile(PutObjectRequest request, OSSProgressCallback<PutObjectRequest> onProgress, OSSCompletedCallback<PutObjectRequest, PutObjectResult> onCompleted) {
        // 开启资源的CRC校验
        request.setCRC64(OSSRequest.CRC64Config.YES);
        request.setProgressCallback(onProgress);
        this.mOss.asyncPutObject(request, onCompleted);
    }

    /**
     * Returns false and sends nothing unless fileSize exceeds 3932160 or either side exceeds 2000.
     * Otherwise it submits a persist request for a copy resized to fit 2000 by 2000 and returns
     * true at once; the outcome is only logged. The target key swaps the first "origin" for
     * "compress", so "a/origin/b.jpg" becomes "a/compress/b.jpg", while a key without "origin"
     * targets itself.
     */
    public boolean asyncCompressSave(int fileSize, int width, int height, String fromPath) {
        String toPath;
        if (fileSize > 3932160 || width > 2000 || height > 2000) {
            toPath = fromPath.replaceFirst("origin", "compress");
        } else {
            return false;
        }

        String style = "image/resize,m_lfit,w_2000,h_2000";
        ImagePersistRequest rst = new ImagePersistRequest("yhmy-utime", fromPath, "yhmy-utime", toPath, style);
        mOss.asyncImagePersist(rst, new OSSCompletedCallback<ImagePersistRequest, ImagePersistResult>() {
            @Override
            public void onSuccess(ImagePersistRequest request, ImagePersistResult result) {
                UTLog.i("asyncCompressSave.onSuccess -> " + fromPath);
            }

            @Override
            public void onFailure(ImagePersistRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                UTLog.i("asyncCompressSave.onFailure -> " + fromPath);
            }
        });
        return true;
    }

    /**
     * The key has the form user/<lowercased type>/<year-month>/<name><suffix>. name is the current
     * millis plus six random letters or digits, reversed so the random part comes first: millis
     * 123 with ABCDEF gives 123ABCDEF, reversed to FEDCBA321. suffix is everything from the last
     * dot of path, such as ".jpg", or empty when path has no dot.
     */
    public String getRandomFilePath(String type, String path) {
        StringBuilder builder = new StringBuilder(26);
        builder.append(System.currentTimeMillis());
        Random random = new Random();
        for (int i = 0; i < 6; i++) {
            builder.append(BASE_STR.charAt(random.nextInt(BASE_STR.length())));
        }
        int dot = path.lastIndexOf(".");
        String suffix = dot < 0 ? "" : path.substring(dot);
        return "user/" + type.toLowerCase(Locale.ROOT) + "/" + MONTH_FORMAT.format(new Date()) + "/" + builder.reverse() + suffix;
    }
}
