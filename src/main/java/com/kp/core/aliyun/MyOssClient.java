/*
 * Plain holder for an OSS client together with the credential and upload settings it was built
 * from. The fields are package-private, and OssService fills and refreshes them directly; this
 * class only exposes getters.
 */
package com.kp.core.aliyun;

import com.alibaba.sdk.android.oss.OSSClient;

public class MyOssClient {
    String accessKey;
    OSSClient ossClient;
    String securityKey;
    String tokenType;
    String bucket;
    String endpoint;
    /**
     * Epoch milliseconds; OssService fetches new credentials once this is at or before the current
     * time.
     */
    long expiration;
    String filePath;
    String region;
    String securityToken;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public OSSClient getOssClient() {
        return ossClient;
    }

    public String getTokenType() {
        return tokenType;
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
