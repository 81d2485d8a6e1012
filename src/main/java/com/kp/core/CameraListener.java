package com.kp.core;

import com.kp.core.model.ObjectInfo;

/**
 * 相机回调函数
 */
public interface CameraListener {

    void onCameraConnected();

    void onCameraConnectFailed(String reason);

    /**
     * 同步相机数据
     *
     * @param storageId          : usb储存设备id
     * @param totalObjectCount   : 储存设备对象总数
     */
    void onStorageObjectInfoSync(int storageId, int totalObjectCount);

    /**
     * 对象移除
     *
     * @param handle          : 对象句柄
     */
    void onObjectRemoved(int handle);

    /**
     * 对象添加
     *
     * @param handle     : 对象句柄
     * @param objectInfo :对象信息
     */
    void onObjectAdded(int handle, ObjectInfo objectInfo);

    /**
     * 获取对象
     *
     * @param handle:  对象句柄
     */
    void onObjectGot(int handle, CameraAction.GetObjectOperation operation, boolean localPath);

    /**
     * 相机断开连接
     */
    void onCameraDisconnected(String deviceType, String cause);
}
