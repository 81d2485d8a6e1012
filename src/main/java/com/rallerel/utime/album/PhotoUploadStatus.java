/*
 * Upload stage of a photo task, from WAITING through BEGIN and UPLOADING to SUCCESSFUL or FAILED.
 */
package com.rallerel.utime.album;

import java.util.Arrays;

enum PhotoUploadStatus {
    // 等待
    WAITING,
    // 开始上传
    BEGIN,
    // 上传中
    UPLOADING,
    // 成功
    SUCCESSFUL,
    // 失败
    FAILED;

    /**
     * Exact, case-sensitive lookup by name. An unknown or null name gives null.
     */
    public static PhotoUploadStatus getInstance(String name) {
        return Arrays.stream(values()).filter((photoUploadStatus -> photoUploadStatus.name().equals(name))).findFirst().orElse(null);
    }
}
