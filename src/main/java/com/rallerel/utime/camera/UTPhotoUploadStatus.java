package com.rallerel.utime.camera;

/**
 * Status names reach JS as strings. FAILED matches the literal sent on upload failure.
 */
public enum UTPhotoUploadStatus {
    // 已上传
    UPLOADED,
    // 上传中
    UPLOADING,
    // 保存中
    SAVING,
    // 保存成功
    SUCCESSFUL,
    // 失败
    FAILED,
    // 取消上传
    CANCELED
}
