/*
 * Sends blocking HTTP calls to the server address held in static UTAppInfoModule fields, adding
 * app and device headers to each request. initialize builds one OkHttpClient with 30-second
 * connect, read and write timeouts. setConfig stores the address and token, and the request
 * methods throw an IOException until an address is set. Each verb appends the api path to that
 * address, gets its headers from createRequest and executes synchronously, blocking the calling
 * thread. parse turns a response whose JSON body has code, data and msg fields into an
 * OkHttpResponse.
 */
package com.rallerel.utime.http;

import android.os.Build;

import androidx.annotation.Keep;

import com.rallerel.utime.rn.UTAppInfoModule;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class OkHttp3Manager {
    private final OkHttpClient mOkHttpClient;

    /**
     * Body type of put requests and of post requests without files.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Every uploaded file part is labelled image/jpg, whatever the file holds.
     */
    private static final MediaType MEDIA_TYPE_FILE = MediaType.parse("image/jpg");

    private static OkHttp3Manager mOkHttp3Manager = null;

    private OkHttp3Manager(OkHttpClient okHttpClient) {
        this.mOkHttpClient = okHttpClient;
    }

    /**
     * Builds the client only on the first call; later calls keep that first client and its
     * timeouts.
     */
    public static void initialize() {
        if(mOkHttp3Manager == null) {
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS) // 链接超时
                    .readTimeout(30, TimeUnit.SECONDS) // 读取超时
                    .writeTimeout(30, TimeUnit.SECONDS) // 写入超时
                    .build();

            mOkHttp3Manager = new OkHttp3Manager(okHttpClient);
        }
    }

    public static OkHttp3Manager getInstance() {
        return mOkHttp3Manager;
    }

    /**
     * Sets the login state that every request reads: the server address and the token header.
     */
    public void setConfig(String appUrl, String token, String userCode, boolean isTestUser) {
        UTAppInfoModule.appUrl = appUrl;
        UTAppInfoModule.token = token;
        UTAppInfoModule.userCode = userCode;
        UTAppInfoModule.isTestUser = isTestUser;
    }

    public Response get(String api, Map<String, Object> data) throws IOException {
        if(UTAppInfoModule.appUrl == null) {
            throw new IOException("请先登录~");
        }

        String params = "";

        // A null map gives empty params, so the URL still ends in "?". Example: api "/a" and data
        // {x=1, y=2} give appUrl + "/a?x=1&y=2"; values are not URL-encoded, and the map's
        // iteration order sets parameter order.
        if(data != null) {
            params = data.entrySet()
                    .stream()
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining("&"));
        }

        String requestURL = String.format("%s%s", UTAppInfoModule.appUrl, api + "?" + params);

        Request request = createRequest(requestURL).build();

        return mOkHttpClient.newCall(request).execute();
    }

    public Response post(String api, Map<String, ?> data, Map<String, File> files) throws IOException {
        if(UTAppInfoModule.appUrl == null) {
            throw new IOException("请先登录~");
        }
        String requestURL = String.format("%s%s", UTAppInfoModule.appUrl, api);

        RequestBody body = null;

        // data is dereferenced in both branches, so a null map throws NullPointerException. With
        // files, each data value is sent as its toString text and each file part takes the file's
        // name.
        if(files != null && !files.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            data.forEach((k, v) -> builder.addFormDataPart(k, v.toString()));
            files.forEach((k, v) -> builder.addFormDataPart(k, v.getName(), RequestBody.create(MEDIA_TYPE_FILE, v)));

            body = builder.build();
        } else {
            JSONObject json = new JSONObject();
            // A value that JSONObject.put rejects, such as a NaN or infinite double, is silently
            // left out of the body.
            data.forEach((k, v) -> {
                try {
                    json.put(k, v);
                } catch (JSONException ignored) {}
            });

            body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
        }

        Request request = createRequest(requestURL)
                .post(body)
                .build();

        return mOkHttpClient.newCall(request).execute();
    }

    public Response put(String api, Map<String, Object> data) throws IOException {
        if(UTAppInfoModule.appUrl == null) {
            throw new IOException("请先登录~");
        }

        JSONObject json = new JSONObject();
        data.forEach((k, v) -> {
            try {
                json.put(k, v);
            } catch (JSONException ignored) {}
        });
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json.toString());

        String requestURL = String.format("%s%s", UTAppInfoModule.appUrl, api);

        Request request = createRequest(requestURL)
                .put(body)
                .build();

        return mOkHttpClient.newCall(request).execute();
    }

    private Response delete(String api, Map<String, Object> data) throws IOException {
        if(UTAppInfoModule.appUrl == null) {
            throw new IOException("请先登录~");
        }

        // Unlike get, data is read without a null check, so a null map throws NullPointerException
        // here.
        String params = data.entrySet()
                .stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));

        Request request = createRequest(String.format("%s%s", UTAppInfoModule.appUrl, api + "?" + params))
                .delete()
                .build();

        return mOkHttpClient.newCall(request).execute();
    }

    /**
     * OkHttp's addHeader rejects null values, so versionName and userAgent must be set before any
     * request is built. The token header is added only once a token exists, so calls before
     * setConfig go out without it.
     */
    private Request.Builder createRequest(String url) {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("appId", "1"); // 商户
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("isDebugVersion", String.valueOf(UTAppInfoModule.isDebugVersion));
        builder.addHeader("manufacturer", Build.MANUFACTURER);
        builder.addHeader("model", Build.MODEL);
        builder.addHeader("device", Build.DEVICE);
        builder.addHeader("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        builder.addHeader("channelId", String.valueOf(UTAppInfoModule.channelId));
        builder.addHeader("versionId", String.valueOf(UTAppInfoModule.versionId));
        builder.addHeader("versionName", UTAppInfoModule.versionName);
        builder.addHeader("userAgent", UTAppInfoModule.userAgent);
        if(UTAppInfoModule.token != null) {
            builder.addHeader("token", UTAppInfoModule.token);
        }

        return builder.url(url);
    }

    /**
     * code starts at 0 and msg names the failure for a null response, a non-2xx status or a
     * missing body. Example: body {"code":200,"data":{"id":1},"msg":"ok"} gives code 200, t as a
     * JSONObject and msg "ok". A body without a "code" key throws before code is set, so it stays
     * 0. data is cast unchecked, so a wrong T only fails where the caller uses t. body.string()
     * consumes the body, so the response cannot be read again.
     */
    public static <T> OkHttpResponse<T> parse(Response response) {
        OkHttpResponse<T> r = new OkHttpResponse<T>();
        r.code = 0;

        if(response == null) {
            r.msg = "HTTP RESPONSE IS NULL";
        } else if(!response.isSuccessful()) {
            r.msg = "HTTP RESPONSE CODE = " + response.code();
        } else {
            ResponseBody body = response.body();
            if(body == null) {
                r.msg = "HTTP RESPONSE BODY IS NULL";
            } else {
                try {
                    JSONObject json = new JSONObject(body.string());
                    r.code = json.getInt("code");
                    if(!json.isNull("data")) {
                        r.t = (T) json.get("data");
                    }

                    if(!json.isNull("msg")) {
                        r.msg = json.getString("msg");
                    }
                } catch (IOException | JSONException e) {
                    r.msg = "HTTP RESPONSE BODY ERROR";

                }
            }
        }

        return r;
    }

    /**
     * Exposes the shared client so callers can run their own requests with the same timeouts.
     */
    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }
}
