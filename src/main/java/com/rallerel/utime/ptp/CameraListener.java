/*
 * Callbacks for connection state and for changes to the camera's photo list, sent out by
 * CameraService.
 */
package com.rallerel.utime.ptp;

import com.rallerel.utime.ptp.model.PhotoObjectInfo;

public interface CameraListener {

    /**
     * 相机连接成功
     */
    void onCameraConnected();

    /**
     * 相机连接失败
     *
     * @param message 状态信息
     */
    void onCameraConnectFailed(String message);

    /**
     * 通信时时获取相机连接状态，断开进行回调
     *
     * @param message 状态信息
     */
    void onCameraDisconnected(String message);


    /**
     * 相册列表更新
     */
    void onCaptureDateListUpdate();

    /**
     * 添加图片，通知主线程更新相册缩略图
     */
    void onObjectAdded(int objectHandler, PhotoObjectInfo photoObjectInfo);

    void onObjectRemoved(int objectHandler);

    /**
     * Reports whether fetching one object succeeded, with the operation that asked for it.
     */
    void onObjectGot(int objectHandler, CameraAction.GetObjectOperation operation, boolean success);
}
