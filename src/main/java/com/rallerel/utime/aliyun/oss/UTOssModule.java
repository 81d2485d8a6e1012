/*
 * Exposes file upload to React Native JS as the "UTOss" module. asyncUpload turns a local URI into
 * a file path, asks OssManager for a random object key and uploads the file. It emits
 * "uploadProgress" events while the upload runs, then settles the JS promise with the key and
 * ETag, or with an error.
 */
package com.rallerel.utime.aliyun.oss;

import android.net.Uri;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.atomic.AtomicInteger;

public class UTOssModule extends ReactContextBaseJavaModule {

    public UTOssModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UTOss";
    }

    /**
     * Empty stubs so the JS NativeEventEmitter can call them; progress events are emitted whether
     * or not JS has subscribed.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(double count) {
    }

    @ReactMethod
    public void asyncUpload(String type, String localUri, Promise promise) {
        Uri uri = Uri.parse(localUri);
        String ossPath = OssManager.getInstance().getRandomFilePath(type, localUri);
        // Holds the last reported percent. It is an AtomicInteger because the lambda cannot
        // reassign a captured local.
        AtomicInteger lastProgress = new AtomicInteger(0);
        OssManager.getInstance().asyncPutFile(ossPath, uri.getPath(), (request, currentSize, totalSize) -> {
            int percent = (int) (currentSize * 100 / totalSize);
            // Only multiples of 10 above the last value are sent, as a bare integer: if callbacks
            // report 35 and then 47, 40 is never emitted, and a repeated 50 after 50 is dropped.
            if ((percent % 10) == 0 && percent > lastProgress.get()) {
                lastProgress.set(percent);
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("uploadProgress", percent);
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                WritableMap params = Arguments.createMap();
                // The ETag is passed to JS under the "md5" key, alongside the generated ossPath.
                params.putString("md5", result.getETag());
                params.putString("ossPath", ossPath);
                promise.resolve(params);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The client exception is preferred over the service one; with neither, the fixed
                // "upload failed" message is used.
                Exception error = clientException != null ? clientException : serviceException;
                promise.reject("uploadFailed", error == null ? "upload failed" : error.toString());
            }
        });
    }
}
