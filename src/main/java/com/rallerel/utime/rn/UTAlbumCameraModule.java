/*
 * Exposes camera discovery, connection, FTP and album upload operations to React Native JavaScript
 * under the name UTAlbumCamera, and pushes native events back to it. Most methods forward to
 * AlbumCameraService, CameraService, WifiPtpService, WifiFtpService or UsbPtpService and resolve
 * the JS promise with the returned value. Wi-Fi and FTP work is handed to MainThread.COMMON_THREAD
 * so the JS call returns at once. initialize must run before getInstance is used, since the static
 * instance is only set there. handleMessageEvent and onUploadTaskNotify then emit through
 * RCTDeviceEventEmitter on that instance's context.
 */
package com.rallerel.utime.rn;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rallerel.utime.MainApplication;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.album.AlbumCameraService;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.usb.UsbPtpService;
import com.rallerel.utime.ptp.wifi.WifiBroadcastReceiver;
import com.rallerel.utime.ptp.wifi.WifiFtpService;
import com.rallerel.utime.ptp.wifi.WifiPtpService;
import com.rallerel.utime.util.CommonUtils;

public class UTAlbumCameraModule extends ReactContextBaseJavaModule {

    /** 本类单例对象 */
    private static UTAlbumCameraModule albumCameraModule;

    /**
     * 私有初始化
     */
    private UTAlbumCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * 设置RN上下文、启动时调用初始化
     *
     * @param reactContext RN上下文
     */
    public static UTAlbumCameraModule initialize(ReactApplicationContext reactContext) {
        // Each call builds a new module and replaces the stored one, so getInstance returns the
        // last one built, or null before the first call.
        albumCameraModule = new UTAlbumCameraModule(reactContext);
        return albumCameraModule;
    }

    /**
     * 获取本类单例对象
     *
     * @return 本类单例对象
     */
    public static UTAlbumCameraModule getInstance() {
        return albumCameraModule;
    }

    @Override
    public String getName() {
        // Must match the name JavaScript uses to look this module up in NativeModules.
        return "UTAlbumCamera";
    }

    /**
     * 获取USB或Wifi连接的设备
     */
    @ReactMethod
    public void getConnectedCamera(Promise promise) {
        // The promise is resolved with the connection info before the capture date list update is
        // requested.
        promise.resolve(AlbumCameraService.getInstance().buildCameraConnectInfo());
        CameraService.onCaptureDateListUpdate();
    }
    
    /**
     * 断开相机连接
     */
    @ReactMethod
    public void disconnectCamera(Promise promise) {
        promise.resolve(CameraService.disconnect());
    }
    
    /**
     * 获取正在上传的相册信息
     */
    @ReactMethod
    public void getUploadingAlbumInfo(Promise promise) { 
        promise.resolve(AlbumCameraService.getInstance().getUploadingAlbumInfo());
    }

    /**
     * 上传相册信息发生变化，更新到APP端
     */
    @ReactMethod
    public void onAlbumInfoUpdate(String albumIdAndCameraKey, String albumInfo, Promise promise) {
        promise.resolve(AlbumCameraService.getInstance().onAlbumInfoUpdate(albumIdAndCameraKey, albumInfo));
    }

    /**
     * USB设备相机，扫描查看是否由相机连接
     */
    @ReactMethod
    public void usbDevicesScan() {
        // The USB scan is given the application context rather than the React context.
        UsbPtpService.scanDevices(super.getReactApplicationContext().getApplicationContext());
    }

    /**
     * 获取当前连接的IP地址
     */
    @ReactMethod
    public void getCurrentIp(Promise promise) {
        promise.resolve(WifiBroadcastReceiver.getWifiIp());
    }

    /**
     * 当前WIFI网关
     */
    @ReactMethod
    public void getCurrentWifiGateWay(Promise promise) {
        WifiManager wifiManager = (WifiManager) MainApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // A null DhcpInfo resolves to an empty string instead of rejecting the promise, and the
        // gateway string is logged before it is returned.
        String wifiGateWayIp = dhcpInfo == null ? "" : CommonUtils.intToIp(dhcpInfo.gateway);
        MainLog.getInstance().save(new MainLog.LogMap("WIFI", "获取当前WIFI网关-" + wifiGateWayIp));
        promise.resolve(wifiGateWayIp);
    }

    /**
     * WIFI连接，开始发现设备
     */
    @ReactMethod
    public void wifiDiscoverStart() {
        // Runs on COMMON_THREAD so interface enumeration does not hold up the JS call; the
        // per-address probes it queues run on the same executor.
        MainThread.COMMON_THREAD.execute(WifiPtpService::discoverStart);
    }

    /**
     * WIFI连接，停止发现设备
     */
    @ReactMethod
    public void wifiDiscoverStop() {
        // Stopping also empties the map of found cameras kept by WifiPtpService.
        MainThread.COMMON_THREAD.execute(WifiPtpService::discoverStop);
    }

    /**
     * WIFI连接
     */
    @ReactMethod
    public void wifiConnect(String ip) {
        // connectDevices can block for up to 30 seconds, so it runs off the calling thread; the
        // outcome goes to CameraService callbacks rather than to a promise.
        MainThread.COMMON_THREAD.execute(() -> {
            WifiPtpService.connectDevices(ip);
        });
    }

    /**
     * FTP服务启动
     */
    @ReactMethod
    public void ftpServerStart(String ip) {
        MainThread.COMMON_THREAD.execute(() -> {
            // 先停止再启动
            WifiFtpService.serverStop();
            WifiFtpService.serverStart(ip);
        });
    }

    /**
     * FTP服务停止
     */
    @ReactMethod
    public void ftpServerStop() {
        MainThread.COMMON_THREAD.execute(() -> {
            Camera camera = CameraService.getCamera();
            // Only a camera connected over FTP is shut down; a camera of any other connect type is
            // left untouched by this call.
            if (null != camera && camera.getConnectType() == Camera.ConnectType.FTP) {
                camera.shutDown(true);
            }
        });
    }

    /**
     * 删除FTP摄影损坏照片
     */
    @ReactMethod
    public void deleteFtpCorruptedPhoto(int photoPosition, Promise promise) {
        WifiFtpService.deleteFtpCorruptedPhoto(photoPosition);
        // Resolves true right after the delete call, without reporting its result.
        promise.resolve(true);
    }

    /**
     * 开启相机上传任务
     *
     * @param photoJsonArr 需要上传的照片Json数组
     */
    @ReactMethod
    public void onAlbumCameraUploadTaskOpen(String albumId, boolean isResume, String cameraTakeStartTime,
                                            String cameraName, ReadableArray photoJsonArr, int uploadThreadNum, Promise promise) {
        AlbumCameraService albumService = AlbumCameraService.getInstance();
        // Arguments pass straight through in the same order, and the promise carries the service's
        // return value.
        promise.resolve(albumService.onAlbumCameraUploadTaskOpen(
                albumId, isResume, cameraTakeStartTime, cameraName, photoJsonArr, uploadThreadNum));
    }

    /**
     * 开启手机端上传任务
     *
     * @param photoJsonArr 需要上传的照片Json数组
     */
    @ReactMethod
    public void onAlbumPhoneUploadTaskOpen(boolean isResume, String albumId,
                                           String albumCreateTime,
                                           ReadableArray photoJsonArr, int uploadThreadNum, Promise promise) {
        AlbumCameraService albumService = AlbumCameraService.getInstance();
        // The parameter order differs from the camera variant: isResume comes before albumId here,
        // matching the service call.
        promise.resolve(albumService.onAlbumPhoneUploadTaskOpen(
                isResume, albumId, albumCreateTime, photoJsonArr, uploadThreadNum));
    }

    /**
     * 上传任务暂停
     */
    @ReactMethod
    public void onAlbumUploadPause(Promise promise) {
        AlbumCameraService albumService = AlbumCameraService.getInstance();
        promise.resolve(albumService.onAlbumUploadPause());
    }

    /**
     * 重新上传
     */
    @ReactMethod
    public void onAlbumReUpload(String albumId, String albumCreateTime, ReadableArray photoJsonArr, Promise promise) {
        AlbumCameraService.getInstance().onAlbumReUpload(albumId, albumCreateTime, photoJsonArr);
        // Resolves null once the service call returns, so the promise only signals completion.
        promise.resolve(null);
    }

    /**
     * 相机上传删除照片
     *
     * @param photoJsonArr 需要删除的照片Json数组
     */
    @ReactMethod
    public void onAlbumUploadDelete(String cameraTakeStartTime, ReadableArray photoJsonArr, Promise promise) {
        AlbumCameraService albumService = AlbumCameraService.getInstance();
        albumService.onAlbumUploadDelete(cameraTakeStartTime, photoJsonArr);
        // Likewise resolves null; the promise only signals that the delete call returned.
        promise.resolve(null);
    }

    /**
     * 获取相册缓存
     *
     * @param cameraTakeStartTime 相机拍摄开始时间
     */
    @ReactMethod
    public void getAlbumCacheSize(String cameraTakeStartTime, Promise promise) {
        AlbumCameraService albumService = AlbumCameraService.getInstance();
        // Cast to double because the bridge hands numbers to JavaScript as doubles.
        promise.resolve((double) albumService.getAlbumCacheSize(cameraTakeStartTime));
    }

    /**
     * 清除相册缓存
     *
     * @param cameraTakeStartTime 相机拍摄开始时间
     */
    @ReactMethod
    public void clearAlbumCache(String cameraTakeStartTime, Promise promise) {
        AlbumCameraService albumService = AlbumCameraService.getInstance();
        promise.resolve(albumService.clearAlbumCache(cameraTakeStartTime));
    }

    /**
     * 加载照片
     *
     * @param cameraTakeStartTime   相机拍摄的开始时间
     */
    @ReactMethod
    public void loadPhotos(int itemWidth, int scrollDirection, boolean isLand, boolean visibleOnly, String cameraTakeStartTime, Promise promise) {
        AlbumCameraService albumService = AlbumCameraService.getInstance();
        promise.resolve(albumService.loadPhotos(itemWidth, scrollDirection, isLand, visibleOnly, cameraTakeStartTime));
    }

    /**
     * 获取照片详情
     *
     * @param photoPosition 照片位置
     */
    @ReactMethod
    public void getPhotoDetail(int photoPosition, Promise promise) {
        AlbumCameraService.getInstance().getPhotoDetail(photoPosition);
        // The promise resolves with null; no photo detail is returned through it.
        promise.resolve(null);
    }

    /**
     * 上传记录
     */
    @ReactMethod
    public void getUploadRecodes(Promise promise) {
        promise.resolve(AlbumCameraService.getInstance().getUploadRecodes());
    }

    /**
     * 废弃需要实现的方法
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    /**
     * 废弃需要实现的方法
     */
    @ReactMethod
    public void removeListeners(double count) {
    }

    /**
     * 消息通信
     */
    public void handleMessageEvent(MainMessage.MessageNode messageNode) {
        ReactApplicationContext reactContext = super.getReactApplicationContext();
        // The event is dropped silently when there is no context or no catalyst instance is
        // attached; the event name comes from the message type's RN mapping.
        if (null != reactContext && reactContext.hasCatalystInstance()) {
            // 向RN发送事件
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(messageNode.getType().getRnEventType(), messageNode.getData());
        }
    }

    /**
     * 上传任务通知
     */
    public void onUploadTaskNotify(String eventName, WritableMap data) {
        ReactApplicationContext reactContext = super.getReactApplicationContext();
        // Same guard as handleMessageEvent, but the caller supplies the event name directly.
        if (null != reactContext && reactContext.hasCatalystInstance()) {
            // 向RN发送事件
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }

}
