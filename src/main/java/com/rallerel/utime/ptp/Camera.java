/*
 * Drives one camera connection through a fixed startup chain and then serves it from a single
 * worker thread. init queues a device-info request, and each callback (onDeviceInfoGot,
 * onSessionOpened, onStorageGot) queues the next PTP action, so setup runs strictly in order on
 * that thread. Storage, object and property results are cached in the maps here and shared with
 * callers through live getters, while changes are passed on to CameraService. The worker drains a
 * priority queue before the normal queue and falls back to periodic event checks, until shutDown
 * clears activating.
 */
package com.rallerel.utime.ptp;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.album.AlbumCameraManager;
import com.rallerel.utime.album.AlbumCameraService;
import com.rallerel.utime.ptp.action.CloseSessionAction;
import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.action.GetDeviceInfoAction;
import com.rallerel.utime.ptp.action.GetObjectAction;
import com.rallerel.utime.ptp.action.GetObjectHandlesAction;
import com.rallerel.utime.ptp.action.GetObjectInfoAction;
import com.rallerel.utime.ptp.action.GetStorageAction;
import com.rallerel.utime.ptp.action.OpenSessionAction;
import com.rallerel.utime.ptp.action.OperatorAction;
import com.rallerel.utime.ptp.action.nikon.NikonGetDevicePropDescAction;
import com.rallerel.utime.ptp.model.DeviceInfo;
import com.rallerel.utime.ptp.model.DevicePropDesc;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.ptp.usb.camera.FujiCamera;
import com.rallerel.utime.ptp.usb.camera.PanasonicCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public abstract class Camera {

    protected final ConnectType connectType;
    /**
     * Built as connect type plus "-" plus the given id, so the same device id seen over USB and
     * over WIFI gives two different camera ids; CameraService compares this value to decide
     * whether a disconnect applies.
     */
    private final String cameraId;

    /**
     * Created and started by init; shutDown reads its counter, so shutDown must not run before
     * init.
     */
    private CameraActionThread cameraActionThread;
    private DeviceInfo deviceInfo;
    private CameraManufacturer manufacturer;

    public List<Integer> storageList = new ArrayList<>();

    /**
     * Loop condition of the worker thread; it is volatile because shutDown(false) clears it from
     * whatever thread calls it while the worker reads it.
     */
    protected volatile boolean activating = true;
    /**
     * Polled before actionQueue on every pass of the worker, so actions queued here overtake all
     * normal work that is still waiting.
     */
    protected final LinkedBlockingQueue<CameraAction> priorityActionQueue = new LinkedBlockingQueue<>();
    protected final LinkedBlockingQueue<CameraAction> actionQueue = new LinkedBlockingQueue<>();
    protected final SupportedOperation supportedOperation = new SupportedOperation();
    /**
     * Set only by onCameraConnected and cleared by shutDown(false); CameraService.getCamera hides
     * the camera while this is false.
     */
    protected boolean connected = false;

    private final HashMap<Integer, DevicePropDesc> propDescMap = new HashMap<>();
    private final HashMap<Integer, Integer> propValueMap = new HashMap<>();
    protected final HashMap<Integer, CameraStorageInfo> storageInfoMap = new HashMap<>();
    /**
     * Object handle to parsed photo info; a missing key makes getObject fetch the info before the
     * object itself.
     */
    protected final HashMap<Integer, PhotoObjectInfo> photoObjectMap = new HashMap<>(128);

    public Camera(ConnectType connectType, String specificCameraId) {
        this.connectType = connectType;
        this.cameraId = connectType + "-" + specificCameraId;
    }

    /**
     * 初始化
     */
    public void init() {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "相机初始化开始").important().put("cameraId", this.getCameraId()));
        // Clearing first makes GetDeviceInfoAction the first action the new thread runs, even if
        // work was queued before init.
        actionQueue.clear();
        actionQueue.add(new GetDeviceInfoAction(this));
        cameraActionThread = new CameraActionThread();
        cameraActionThread.start();
    }

    /**
     * 获取到相机设备信息
     *
     * @param deviceInfo 设备信息
     */
    public void onDeviceInfoGot(DeviceInfo deviceInfo) {
        // The manufacturer is resolved before the USB check, so it is set even when init then
        // fails.
        manufacturer = CameraManufacturer.getInstance(deviceInfo.mManufacturer);
        if (connectType == ConnectType.USB) {
            // Only USB connections need the camera to report its supported events; without them
            // initialisation fails and no session is opened.
            if (deviceInfo.mEventsSupported != null) {
                MainLog.getInstance().save(new MainLog.LogMap("PTP", "相机设备信息获取成功").important().put("model", deviceInfo.mModel));
                // Boxes the reported operation codes into a set so updateCameraSupportedOperation
                // can test membership.
                Set<Integer> operationSet = Arrays.stream(deviceInfo.mOperationsSupported).boxed().collect(Collectors.toSet());
                updateCameraSupportedOperation(operationSet);
                this.deviceInfo = deviceInfo;
                this.openSession();
            } else {
                onInitFailed(0, "当前相机不支持连接~");
            }
        } else {
            // Non-USB connections skip the capability update, so supportedOperation keeps its
            // all-false defaults unless a subclass sets it.
            this.deviceInfo = deviceInfo;
            openSession();
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void updateCameraSupportedOperation(Set<Integer> operationSet) {
        supportedOperation.getStorageIds = operationSet.contains(0x1004);
        supportedOperation.getStorageInfo = operationSet.contains(0x1005);
        supportedOperation.getNumObjects = operationSet.contains(0x1006);
        supportedOperation.getObjectHandles = operationSet.contains(0x1007);
        supportedOperation.getObjectInfo = operationSet.contains(0x1008);
        supportedOperation.getThumb = operationSet.contains(0x100A);
        supportedOperation.getObject = operationSet.contains(0x1009);
    }

    public void openSession() {
        actionQueue.add(new OpenSessionAction(this));
    }

    /*
     *session打开成功，获取存储卡信息
     */
    public void onSessionOpened() {
        actionQueue.add(new GetStorageAction(this));
    }

    /*
     * 获取到存储卡信息
     */
    public void onStorageGot(int[] storageIds) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "存储卡信息读取成功, " + Arrays.toString(storageIds)).important());

        storageInfoMap.clear();
        List<Integer> noFreeSpace = Arrays.asList(0x10000, 0x20000);
        // Drops the ids listed in noFreeSpace, so for input [0x10001, 0x20000] only 0x10001 is
        // kept and has its handles requested.
        List<Integer> filterStorageIds = Arrays.stream(storageIds).filter(i -> !noFreeSpace.contains(i)).boxed().collect(Collectors.toList());
        // Appends without clearing, unlike storageInfoMap above.
        storageList.addAll(filterStorageIds);
        actionQueue.add(new GetObjectHandlesAction(this, filterStorageIds));
    }

    public void onObjectHandlesGot(int storageId, List<Integer> jpgObjectHandlerList, List<Integer> rawObjectHandlerList) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "onObjectHandlesGot").important().put("jpgObjectHandlerList", jpgObjectHandlerList));

        // A fresh entry replaces any earlier one for the same storage id, so repeated handle
        // results for a storage do not merge.
        CameraStorageInfo cameraStorageInfo = new CameraStorageInfo();
        cameraStorageInfo.getJpgObjectHandlerList().addAll(jpgObjectHandlerList);
        cameraStorageInfo.getRawObjectHandlerList().addAll(rawObjectHandlerList);
        storageInfoMap.put(storageId, cameraStorageInfo);
    }

    public void onCameraConnected() {
        connected = true;
        AlbumCameraManager.vibrate();

        CameraService.onCameraConnected();

        AtomicInteger i = new AtomicInteger(0);
        // Queues one object-info request per known JPEG handle; raw handles get no request here.
        storageInfoMap.forEach((storageId, storageInfo) -> {
            storageInfo.getJpgObjectHandlerList().forEach(objectHandler -> {
                actionQueue.add(new GetObjectInfoAction(this, objectHandler));
                // A sync marker follows every 30th request so the album list refreshes in batches:
                // with 65 handles, markers go after the 30th and 60th request and one more after
                // the loop.
                if (i.incrementAndGet() % 30 == 0) { //单个数量分包
                    actionQueue.add(new OperatorAction(this, OperatorAction.Operation.ON_OBJECT_INFO_SYNC));
                }
            });
        });
        // Final sync that covers the last partial batch, and the only one when there are fewer
        // than 30 handles.
        actionQueue.add(new OperatorAction(this, OperatorAction.Operation.ON_OBJECT_INFO_SYNC));
    }

    public void doCameraOperation(OperatorAction.Operation operation) {
        switch (operation) {
            case ON_OBJECT_INFO_SYNC:
                CameraService.onCaptureDateListUpdate(); // 相册列表信息更新
                break;
            default:
                break;
        }
    }

    public void onInitFailed(int code, String message) {
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "初始化失败").important().put("msg", code + " - " + message));
        CameraService.onCameraConnectFailed("相机连接失败：" + message);
    }

    /**
     * When retry is set, the action waits one second on the calling thread and is then re-queued
     * at the tail of the normal queue; the finally block re-queues it even if the sleep is
     * interrupted.
     */
    public void onDeviceBusy(CameraAction cameraAction, boolean retry) {
        if (!retry) {
            return;
        }
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
        } finally {
            actionQueue.add(cameraAction);
        }
    }

    /**
     * 通信时时获取相机连接状态，断开进行回调
     *
     * @param message 状态信息
     */
    public void onDeviceDisconnect(String message) {
        CameraService.onCameraDisconnected(getCameraId(), message);
    }

    public void onObjectInfoGot(int objectHandler, PhotoObjectInfo photoObjectInfo) {
        // A null result removes the cached entry, so a later getObject fetches the info again.
        if (photoObjectInfo == null) {
            photoObjectMap.remove(objectHandler);
        } else {
            photoObjectInfo.parse();
            photoObjectMap.put(objectHandler, photoObjectInfo);
        }
    }

    public void onObjectAdded(int objectHandler, boolean hasStorageInfo, PhotoObjectInfo info) {
        if (hasStorageInfo) {
            // Only objects of format 0x3801 are filed into the JPEG list; other formats with
            // storage info are ignored.
            if (info.mObjectFormatCode == 0x3801) {
                MainLog.getInstance().save(new MainLog.LogMap("onObjectAdded photoObjectInfo.mStorageID ", info + ""));
                //如果这里是松下相机或富士相机，那么mStorageID 设置为 -1
                if (this instanceof PanasonicCamera || this instanceof FujiCamera) {
                    // For these two camera classes the lookup below uses key -1, so the object is
                    // stored only if storageInfoMap has an entry under -1.
                    info.mStorageID = -1;
                }
                CameraStorageInfo cameraStorageInfo = storageInfoMap.get(info.mStorageID);
                // An object whose storage id has no known entry is dropped without caching it or
                // notifying listeners.
                if (cameraStorageInfo != null) {
                    cameraStorageInfo.getJpgObjectHandlerList().add(objectHandler);
                    info.parse();
                    photoObjectMap.put(objectHandler, info);
                    CameraService.onObjectAdded(objectHandler, info);
                }
            }
        } else {
            // Without storage info the object is fetched with operation ADDED; getObject also
            // queues an info request first when none is cached.
            getObject(objectHandler, CameraAction.GetObjectOperation.ADDED);
        }
    }

    public void onObjectRemoved(int objectHandler) {
        storageInfoMap.forEach((storageId, storageInfo) -> {
            if (storageInfo.getJpgObjectHandlerList().contains(objectHandler)) {
                // Boxing to Integer makes List.remove delete by value; the int overload would
                // treat the handle as an index.
                storageInfo.getJpgObjectHandlerList().remove((Integer) objectHandler);
                photoObjectMap.remove(objectHandler);
                CameraService.onObjectRemoved(objectHandler);
            }
        });
    }

    public void onObjectInfoChanged(int objectHandler) {
        actionQueue.add(new GetObjectInfoAction(this, objectHandler));
    }

    public void onObjectChanged(int objectHandler) {
        getObject(objectHandler, CameraAction.GetObjectOperation.ORIGIN);
    }

    public void getObject(int objectHandler, CameraAction.GetObjectOperation operation) {

        // When the info is not cached, the info request is queued before the object request and on
        // the same queue, so it runs first.
        if (photoObjectMap.get(objectHandler) == null) {
            if (operation.isPriority()) {
                priorityActionQueue.add(new GetObjectInfoAction(this, objectHandler));
            } else {
                actionQueue.add(new GetObjectInfoAction(this, objectHandler));
            }
        }
        String uploadingAlbumId = AlbumCameraService.getInstance().getUploadingAlbumId();
        // The object itself is fetched only while an album upload is in progress, and it is tagged
        // with that album's id.
        if (uploadingAlbumId != null) {
            if (operation.isPriority()) {
                priorityActionQueue.add(new GetObjectAction(this, objectHandler, uploadingAlbumId, operation));
            } else {
                actionQueue.add(new GetObjectAction(this, objectHandler, uploadingAlbumId, operation));
            }
        }
    }

    // 返回事件检测命令
    protected EventCheckAction getEventCheckAction() {
        return new EventCheckAction(this);
    }

    /**
     * Stores a value that was reported directly; the single-argument overload below instead queues
     * a Nikon descriptor request.
     */
    public void onPropertyChanged(int propCode, int newValue) {
        propValueMap.put(propCode, newValue);
    }

    public void onPropertyChanged(int propCode) {
        actionQueue.add(new NikonGetDevicePropDescAction(this, propCode));
    }

    public void onPropertyDescChanged(int propCode, DevicePropDesc propDesc) {
        this.propDescMap.put(propCode, propDesc);
    }

    public void onPropCodesRetrieve(List<Integer> propCodeList) {
        // Queues one descriptor request per code through onPropertyChanged(int).
        propCodeList.forEach(this::onPropertyChanged);
    }

    /**
     * With tellCamera, the queues are cleared and a CloseSessionAction is placed in the priority
     * queue; the worker reports the disconnect before running it, and CameraService then calls
     * shutDown(false). Without tellCamera, the loop flag is cleared and the thread exits after its
     * current pass.
     */
    public void shutDown(boolean tellCamera) {

        priorityActionQueue.clear();
        actionQueue.clear();
        // 重置已执行计数
        cameraActionThread.actionExecuteCount = 0;

        if (tellCamera) {
            priorityActionQueue.add(new CloseSessionAction(this));
        } else {
            activating = false;
            connected = false;
            cameraActionThread = null;
        }
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void addCameraAction(CameraAction cameraAction) {
        actionQueue.add(cameraAction);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public CameraManufacturer getManufacturer() {
        return manufacturer;
    }

    public SupportedOperation getSupportedOperation() {
        return supportedOperation;
    }

    public HashMap<Integer, DevicePropDesc> getPropDescMap() {
        return propDescMap;
    }

    public HashMap<Integer, Integer> getPropValueMap() {
        return propValueMap;
    }

    public HashMap<Integer, CameraStorageInfo> getStorageInfoMap() {
        return storageInfoMap;
    }

    public HashMap<Integer, PhotoObjectInfo> getPhotoObjectMap() {
        return photoObjectMap;
    }

    public enum ConnectType {
        USB, WIFI, FTP, PHONE;

        public static ConnectType getInstance(String name) {
            // Exact, case-sensitive name match; an unknown name returns null, not a default.
            return Arrays.stream(ConnectType.values()).filter(i -> i.name().equals(name)).findFirst().orElse(null);
        }

    }

    public static class SupportedOperation {
        public boolean getStorageIds = false;
        public boolean getStorageInfo = false;
        public boolean getNumObjects = false;
        public boolean getObjectHandles = false;
        public boolean getObjectInfo = false;
        public boolean getThumb = false;
        public boolean getObject = false;
        /**
         * Not set by updateCameraSupportedOperation, so it stays false unless code outside that
         * method changes it.
         */
        public boolean eventCheck = false;
    }

    /**
     * 相机线程来执行 Action
     */
    private class CameraActionThread extends Thread {

        /**
         * Counts executed actions other than event checks; at 15 the next pass runs an event check
         * instead of taking work from the queues.
         */
        private int actionExecuteCount = 0;

        @Override
        public void run() {
            while (activating) {
                CameraAction cameraAction = null;
                try {
                    // Forces an event check even when both queues are busy, so camera events keep
                    // being read during long transfers.
                    if (actionExecuteCount >= 15) {
                        cameraAction = getEventCheckAction();
                        actionExecuteCount = 0;
                    }
                    if (cameraAction == null) {
                        // Each queue is polled with a 10 ms timeout, so an idle pass waits about
                        // 20 ms before the sleep below.
                        cameraAction = priorityActionQueue.poll(10, TimeUnit.MILLISECONDS);
                    }

                    if (cameraAction == null) {
                        cameraAction = actionQueue.poll(10, TimeUnit.MILLISECONDS);
                    }

                    if (cameraAction == null) {
                        //没有任何其他操作，还是检测事件
                        TimeUnit.MILLISECONDS.sleep(1000);
                        cameraAction = getEventCheckAction();
                    } else {
                        if (cameraAction instanceof CloseSessionAction) {
                            // Reporting before execution lets CameraService call shutDown(false),
                            // which clears activating, so the loop ends after this close action
                            // runs.
                            CameraService.onCameraDisconnected(cameraId, "用户主动断开了相机连接。");
                        }
                        if (!(cameraAction instanceof EventCheckAction)) {
                            actionExecuteCount++;
                        }
                    }
                    if (cameraAction != null) {
                        cameraAction.execute();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
