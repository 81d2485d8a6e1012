/*
 * Holds an OSSClient with the temporary-credential fields from the server; the fields are
 * package-private, so OssService fills and refreshes them while other packages only read them.
 */
package com.rallerel.utime.aliyun;

import com.alibaba.sdk.android.oss.OSSClient;

public class MyOssClient {

    OSSClient ossClient;

    String bucket;

    String endpoint;

    /**
     * OssService compares this with System.currentTimeMillis(), treating it as epoch milliseconds.
     */
    long expiration;

    String filePath;

    String region;

    String securityToken;

    public OSSClient getOssClient() {
        return ossClient;
    }

    public String getBucket() {
        return bucket;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getRegion() {
        return region;
    }

    public String getSecurityToken() {
        return securityToken;
    }

}
