/*
 * Holds one upload request: identifiers, the local file location and the React Native Promise
 * passed in, plus a canceled flag that starts false.
 */
package com.kp.core.util;

import com.facebook.react.bridge.Promise;

public class UploadToOssTask {
    public String uniqueId;
    public String albumId;
    public String localFileUrl;
    public Promise promise;
    public boolean canceled = false;

    public UploadToOssTask(String uniqueId, String albumId, String localFileUrl, Promise promise) {
        this.uniqueId = uniqueId;
        this.albumId = albumId;
        this.localFileUrl = localFileUrl;
        this.promise = promise;
    }
}
