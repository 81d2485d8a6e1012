/*
 * Wraps one OkHttpClient that is built lazily on first use and reused by every later call. get and
 * post run each call synchronously on the calling thread and return the raw Response, or null when
 * the call throws IOException. post sends a JSON body or a multipart form, depending on whether
 * files are given.
 */
package com.renrelia.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttp3Manager {

    private final OkHttpClient mOkHttpClient;
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_FILE = MediaType.parse("image/jpg");

    private static OkHttp3Manager mOkHttp3Manager = null;

    private OkHttp3Manager(OkHttpClient client) {
        mOkHttpClient = client;
    }

    /**
     * Does nothing once an instance exists. The first call fixes the timeouts: 15 s to connect,
     * and 10 s each for reads and writes.
     */
    public static void initialization() {
        if (mOkHttp3Manager == null) {
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            mOkHttp3Manager = new OkHttp3Manager(okHttpClient);
        }
    }

    public static OkHttp3Manager getInstance() {
        if (mOkHttp3Manager == null) {
            initialization();
        }
        return mOkHttp3Manager;
    }

    /**
     * The caller owns the returned Response and must close it. An HTTP error status still returns
     * a Response; only an IOException gives null.
     */
    public Response get(String uri) {
        Request request = addHeaders()
                .url(uri)
                .build();
        try {
            return mOkHttpClient.newCall(request).execute();
        } catch (IOException e) {
            Log.e("ptpip", e.getMessage());
            return null;
        }
    }

    public Response post(String uri, Map<String, Object> params, Map<String, File> files) {
        Log.e("ptpip", "Post Uri = " + uri);
        RequestBody requestBody = null;
        // With no files, each param becomes a JSON member. params must not be null in either
        // branch, because both branches call forEach on it.
        if (files == null || files.isEmpty()) {
            JSONObject paramJson = new JSONObject();
            params.forEach((s, o) -> {
                try {
                    // A JSONException on one entry is swallowed, so that key is silently left out
                    // of the body.
                    paramJson.put(s, o);
                } catch (JSONException ignored) {
                }
            });
            String param = paramJson.toString();
            Log.e("ptpip", "Param = " + param);
            requestBody = RequestBody.create(MEDIA_TYPE_JSON, param);
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            params.forEach((s, o) -> builder.addFormDataPart(s, o.toString()));
            // Each file becomes a part under its map key, with the file's own name and the
            // image/jpg type.
            files.forEach((s, file) -> builder.addFormDataPart(s, file.getName(), RequestBody.create(MEDIA_TYPE_FILE, file)));
            requestBody = builder.build();
        }
        Request request = addHeaders()
                .url(uri)
                .post(requestBody)
                .build();
        // Unlike get, a failure here is not logged, so null is the only sign of it.
        try {
            return mOkHttpClient.newCall(request).execute();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Every request carries Content-Type: application/json. For post, OkHttp replaces it with the
     * body's own media type.
     */
    private Request.Builder addHeaders() {
        return new Request.Builder().addHeader("Content-Type", "application/json");
    }

}
