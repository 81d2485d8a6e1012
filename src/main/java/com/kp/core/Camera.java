/*
 * Drives one tethered camera over PTP: it opens a session, loads the storage list and object
 * handles, then runs a single worker thread that alternates periodic event checks with queued
 * camera actions. Callers and camera events feed actions into four queues, and that worker drains
 * them in a fixed priority order. Object metadata is cached per storage, keyed by handle, and
 * downloaded originals go to a temp file before a pool thread saves them to the album cache.
 * Status changes go out through UsbNotifyHandler and named events through EventHandler, and
 * subclasses override hooks for vendor-specific behaviour.
 */
package com.kp.core;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.kp.core.action.DownloadAllTestAction;
import com.kp.core.action.EventCheckAction;
import com.kp.core.action.GetObjectHandlesAction;
import com.kp.core.action.GetObjectInfoAction;
import com.kp.core.action.GetOriginAction;
import com.kp.core.action.GetStorageAction;
import com.kp.core.action.GetThumbAction;
import com.kp.core.action.OpenSessionAction;
import com.kp.core.action.canon.EosGetObjectAction;
import com.kp.core.action.nikon.NikonGetDevicePropDescAction;
import com.kp.core.model.DeviceInfo;
import com.kp.core.model.DevicePropDesc;
import com.kp.core.model.ObjectInfo;
import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;
import com.kp.core.usb.camera.FujiCamera;
import com.kp.core.usb.camera.NikonCamera;
import com.kp.core.usb.camera.PanasonicCamera;
import com.kp.core.usb.camera.SonyCamera;
import com.kp.core.usb.command.GetObjectInfoCommand;
import com.kp.core.util.BatchTaskStatistics;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.FileUtil;
import com.kp.core.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class Camera {
    /**
     * Shared pool of six threads that saves downloaded originals off the PTP thread. Its queue
     * holds at most 1000 pending saves; with the default abort policy, a further execute throws
     * RejectedExecutionException on the caller.
     */
    public static final ExecutorService CACHE_THREAD = new ThreadPoolExecutor(6, 6, 1L,
            TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(1000));
    public CameraManufacturer manufacturer;
    public DeviceInfo deviceInfo;
    public int eventDecodeMode = 0;
    WritableMap speedMap = Arguments.createMap();
    /**
     * Created by startMainLoop. ptpThread runs the event and action loop, and intIoThread reads
     * the interrupt endpoint but is only started for a Panasonic camera in tether mode.
     */
    protected Thread ptpThread;
    protected Thread intIoThread;
    /**
     * Property descriptors keyed by property code, filled by onPropertyDescChanged.
     */
    private final HashMap<Integer, DevicePropDesc> propDescMap = new HashMap<>();
    /**
     * Latest known value of each property code, written by onPropertyChanged(int, int).
     */
    public final HashMap<Integer, Integer> propValueMap = new HashMap<>();
    public final SupportedOperation supportedOperation = new SupportedOperation();
    /**
     * Milliseconds the PTP thread sleeps on a pass that finds no queued work.
     */
    public long sleepInterval = 1L;

    /**
     * Storage state keyed by PTP storage id. Panasonic, Fuji and remote Sony objects are filed
     * under id -1, the same int as 0xFFFFFFFF.
     */
    public final HashMap<Integer, CameraStorageInfo> storages = new HashMap<>();
    /**
     * Highest-priority work, such as handle loads for a new card and the download-all test. The
     * worker runs it before any download.
     */
    protected final LinkedBlockingQueue<CameraAction> priorityActionQueue = new LinkedBlockingQueue<>();
    /**
     * Original-image requests from getOrigin, run in FIFO order ahead of thumbnails and the
     * general queue.
     */
    protected final LinkedBlockingDeque<CameraAction> immediatelyOrigin = new LinkedBlockingDeque<>();
    /**
     * Pending thumbnail requests. The newest is served first and getThumb marks older excess
     * entries dirty.
     */
    protected final CopyOnWriteArrayList<CameraAction> immediatelyThumb = new CopyOnWriteArrayList<>();
    /**
     * General work queue, drained one action per idle pass after any thumbnail.
     */
    protected final LinkedBlockingQueue<CameraAction> actionQueue = new LinkedBlockingQueue<>();
    private UsbNotifyHandler usbNotifyHandler;
    private EventHandler eventHandler;
    /**
     * Object handles from Panasonic 0xC108 interrupt events. The interrupt thread fills it and the
     * PTP thread takes one per idle pass.
     */
    private LinkedBlockingQueue<Integer> panasonicHandles = new LinkedBlockingQueue<>();
    /**
     * Starts at 0, so the first loop pass always runs an event check.
     */
    private long lastEventTime;
    public boolean connected = false;
    public boolean inTest = false;
    public long testOriginBytes = 0L;
    private List<Integer> supportFormats = new ArrayList<>();
    protected final ConnectType connectType;
    private final String cameraId;
    /**
     * Incremented before use, so after a reset the first id handed out is 1.
     */
    private int transactionId;
    public int status = 0;
    public String albumId; //数据隔离标记

    /**
     * Marks the camera connected and clears the album's thumbnail and temp folders, so stale files
     * from an earlier session are not reused.
     */
    public Camera(ConnectType connectType, String cameraId,String albumId) {
        this.connectType = connectType;
        this.cameraId = connectType + "-" + cameraId;
        this.supportFormats.add(0x3801);
        this.albumId = albumId;
        this.connected = true;
        // Called only for its side effects. The returned paths are not used here, apart from
        // thumbRoot.
        CommonUtil.getCacheRootByAlbumId(albumId);
        String thumbRoot = CommonUtil.getCacheThumbRootByAlbumId(albumId);
        CommonUtil.getCacheDir(albumId);
        // 清缓存
        CommonUtil.clearFolder(new File(thumbRoot));
        CommonUtil.clearFolder(new File(CommonUtil.getTempFolder(albumId)));
    }

    /**
     * Unlike the other constructor, this one leaves connected at its default false and does not
     * clear the cache folders.
     */
    public Camera(ConnectType connectType, String cameraId, String albumId, EventHandler eventHandler) {
        this.connectType = connectType;
        this.cameraId = connectType + "-" + cameraId;
        this.supportFormats.add(0x3801);
        this.albumId = albumId;
        this.eventHandler = eventHandler;
    }
    public int nextTransactionId() {
        return ++transactionId;
    }

    public void resetTransactionId() {
        transactionId = 0;
    }
    public int getTransactionId() {
        return transactionId;
    }

    public void stop() {
        inTest = false;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setUsbNotifyHandler(UsbNotifyHandler usbNotifyHandler) {
        this.usbNotifyHandler = usbNotifyHandler;
    }

    public CameraStorageInfo getCameraStorage(int arg) {
        return this.storages.get(arg);
    }

    /**
     * Replaces the global batch statistics with a new record for this batch, then queues every
     * handle as an original download. The downloads run in list order on the PTP thread.
     */
    public void startBatchCacheTask(ArrayList<Integer> fileOids, String userData) {
        BatchTaskStatistics batchTaskStatistics = new BatchTaskStatistics(userData, fileOids);
        CommonUtil.taskStatistics = batchTaskStatistics;
        for (Integer fileOid : fileOids) {
            getOrigin(fileOid, userData);
        }
    }

    /**
     * Only cancels when the current batch was started with the same userData, so a stale stop
     * request cannot cancel a newer batch.
     */
    public void stopBatchCacheTask(String userData) {
        BatchTaskStatistics batchTaskStatistics = CommonUtil.taskStatistics;
        if (batchTaskStatistics != null) {
            if (batchTaskStatistics.userdata.contentEquals(userData)) {
                batchTaskStatistics.cancel = true;
            }
        }
    }

    /**
     * Goes to the priority queue, so the test starts ahead of any pending downloads. stopTest
     * clears inTest and resets the byte counter.
     */
    public void downloadAllTest() {
        LogHelper.i("DownloadAllTest");
        this.inTest = true;
        priorityActionQueue.add(new DownloadAllTestAction(this));
    }
    public void stopTest() {
        this.inTest = false;
        this.testOriginBytes = 0L;
    }

    public void notifyEvent(String eventName, String eventData) {
        if (this.eventHandler!=null){
            this.eventHandler.call(eventName,eventData);
        }
    }

    /**
     * Runs on the caller's thread in a fixed order: session, then storages, then the worker loop.
     * Any exception reports status 99 and marks the camera disconnected.
     */
    public void init() {
        notifyUsbStatus(4, null, null);
        try {
            LogHelper.netLog(albumId, "PTP|照片", "相机初始化 OS");
            // Both calls run synchronously. They must finish before the loop starts, because the
            // loop reads storages filled here.
            openSession();
            loadAllStorages();
            if (this.connected) {
                startMainLoop();
                CommonUtil.newNotifyUsbStatus(6, null, deviceInfo);
            }
        } catch (Exception e) {
            onDeviceDisconnect(99, "相机初始化异常");
            LogHelper.netLog(albumId, "PTP|照片", "相机初始化异常" + getStackTrace(e));
        }
    }

    /**
     * Renders the full stack trace as text for the remote log.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public void openSession() {
        OpenSessionAction action = new OpenSessionAction(this);
        action.execute();
    }

    /**
     * A remote Sony connection skips the storage query. Its objects are later filed under storage
     * -1 by getObjectContent.
     */
    public void loadAllStorages() {
        if (!((this instanceof SonyCamera) && ((SonyCamera) this).isRemote())) {
            LogHelper.netLog(albumId, "PTP|照片", "相机初始化 LoadStorags");
            GetStorageAction action = new GetStorageAction(this);
            action.execute();
        }
    }

    //启动相机事件循环
    public void startMainLoop() {
        // The loop runs until connected goes false. Each pass does at most one event check or one
        // queued unit of work, and a Throwable from an action is logged without stopping the
        // thread.
        this.ptpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Initial delay before the first event poll. An interrupt here ends the thread
                    // before the loop starts.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                while (connected) {
                    try {
                        // A Nikon camera does no event checks or queued work until its settings
                        // step reports complete. Until then it polls once per second.
                        if ((Camera.this instanceof NikonCamera && !((NikonCamera) Camera.this).settingComplete)) {//等待相机初始化设置
                            Thread.sleep(1000);
                            continue;
                        }
                        // Event checks have the highest priority: once more than 1000 ms have
                        // passed, the whole pass is spent on the check.
                        if ((System.currentTimeMillis() - lastEventTime) > 1000L && connected) {
                            // A Panasonic camera outside tether mode only has its timer reset, so
                            // queued work still gets turns. In tether mode its events arrive
                            // through intIoThread.
                            if (Camera.this instanceof PanasonicCamera && !((PanasonicCamera) Camera.this).isTetherMode()) {
                                lastEventTime = System.currentTimeMillis();
                            } else {
                                getEventCheckAction().execute();
                                lastEventTime = System.currentTimeMillis();
                            }
                        } else if (!priorityActionQueue.isEmpty()) {
                            // The action stays at the head while it runs. If execute throws, poll
                            // is skipped and the same action runs again on the next pass.
                            priorityActionQueue.peek().execute();
                            priorityActionQueue.poll();
                        } else if (!immediatelyOrigin.isEmpty()) {
                            // The inner catch means the request is always removed after one
                            // attempt, even when it fails.
                            try {
                                immediatelyOrigin.peekFirst().execute();
                            } catch (Throwable e) {
                                LogHelper.e(e);
                            }
                            immediatelyOrigin.poll();
                        } else {
                            if (!immediatelyThumb.isEmpty()) {
                                try {
                                    // Picks the request with the largest createTime. Thumbnails
                                    // are served newest first, so the images the user asked for
                                    // last appear first.
                                    Comparator<CameraAction> comparator = new Comparator<CameraAction>() {
                                        @Override
                                        public int compare(CameraAction o1, CameraAction o2) {
                                            return Long.compare(o1.createTime, o2.createTime);
                                        }
                                    };
                                    CameraAction max = Collections.max(immediatelyThumb, comparator);
                                    max.execute();
                                    immediatelyThumb.remove(max);
                                } catch (Throwable e) {
                                    LogHelper.e(e);
                                }
                            }
                            // This can run in the same pass as a thumbnail. The queue is served
                            // only after immediatelyOrigin is empty.
                            if (!actionQueue.isEmpty()) {
                                actionQueue.peek().execute();
                                actionQueue.poll();
                            } else {
                                // Panasonic handles are only processed when actionQueue is empty.
                                // The object download they trigger is then added to actionQueue.
                                if (panasonicHandles.size() > 0) {
                                    Camera.this.onObjectAdded(panasonicHandles.poll());
                                }
                                Thread.sleep(sleepInterval);
                            }
                        }
                    } catch (Throwable e) {
                        LogHelper.e(e);
                    }
                }
            }
        }, "PTP-THREAD");
        // The thread is started right after creation, so actions queued during init run once the 3
        // s delay ends.
        this.ptpThread.setPriority(Thread.MAX_PRIORITY);
        this.ptpThread.start();
        LogHelper.netLog(albumId, "PTP", "事件检测线程启动:"+ptpThread.getId());
        // The thread object is always created, but its body does nothing unless this is a
        // PanasonicCamera.
        this.intIoThread = new Thread((new Runnable() {
            public void run() {
                if (Camera.this instanceof PanasonicCamera) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(128);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    UsbConnection usbConnection = ((UsbCamera) Camera.this).getUsbConnection();
                    UsbEndpoint endpoint = usbConnection.interruptIn;
                    UsbDeviceConnection conn = usbConnection.getUsbDeviceConnection();
                    usbConnection.getDeviceBulkIn().getMaxPacketSize(); //获取最大吞吐量
                    while (connected) {
                        try {
                            // Polls the interrupt endpoint with a 10 ms timeout into a 128-byte
                            // buffer. A negative result, such as a timeout, skips parsing.
                            int read = conn.bulkTransfer(endpoint, byteBuffer.array(), 128, 10);
                            if (read >= 0) {
                                byteBuffer.position(0);
                                byteBuffer.limit(read);
                                byteBuffer.position(6);
                                // Offset 6 holds the 16-bit event code in the little-endian PTP
                                // container. The mask reads it as unsigned, so 0xC108 stays
                                // positive and not a negative short.
                                int eventCode = byteBuffer.getShort() & 0xffff;
                                // Code 0xC108 carries an object handle after a four-byte field.
                                // Any other code is only logged with its two parameters.
                                if (eventCode == 0xC108) {
                                    byteBuffer.getInt();//0int
                                    int objectHandler = byteBuffer.getInt();
                                    // Handed to the PTP thread through the queue, so no USB
                                    // transfer overlaps with that thread's own commands.
                                    panasonicHandles.add(objectHandler);
                                    LogHelper.netLog(albumId, "PTP", "松下 相机事件ADD:"+objectHandler+", 读取:"+read+", 剩余："+byteBuffer.remaining());
                                } else {
                                    int storageId = byteBuffer.getInt();
                                    int handle = byteBuffer.getInt();
                                    LogHelper.netLog(albumId, "PTP", "松下 相机事件:"+eventCode+", storageId:"+storageId+", oid："+handle);
                                }
                            }
                            // Clear resets position and limit for the next read. Without it the
                            // limit from a short read would carry over.
                            byteBuffer.clear();
                            Thread.sleep(1L);
                        } catch (Exception e) {
                            LogHelper.netLog(albumId, "PTP", "松下 相机异常:"+e.getMessage());
                        }
                    }
                }
            }
        }), "IntIo-Thread");
        // Only a Panasonic camera in tether mode starts the interrupt reader. Every other camera
        // relies on getEventCheckAction.
        if (this instanceof PanasonicCamera && ((PanasonicCamera) this).isTetherMode()) {
            intIoThread.start();
        }
    }

    /**
     * Queued rather than run, so the PTP thread performs the transfer. userData is passed along to
     * onOriginReceived for batch accounting.
     */
    public void getOrigin(int oid, String userData) {
        LogHelper.i("获取图片:" + oid);
        immediatelyOrigin.add(new GetOriginAction(this, oid, userData));
    }

    /**
     * New requests are always added. Once more than 20 are pending, all but the 20 newest are
     * marked dirty. With 23 queued, the 3 oldest are marked.
     */
    public void getThumb(int oid) {
        immediatelyThumb.add(new GetThumbAction(this, oid));
        int maxLength = 20;
        if (immediatelyThumb.size() > maxLength) {
            List<CameraAction> list = new ArrayList<>(immediatelyThumb);
            // Sorts newest first, so indices from 20 onward hold the oldest requests.
            Collections.sort(list, new Comparator<CameraAction>() {
                @Override
                public int compare(CameraAction o1, CameraAction o2) {
                    return Long.compare(o2.createTime, o1.createTime);
                }
            });
            for (int i = maxLength; i < list.size(); i++) {
                CameraAction action = list.get(i);
                action.dirty = true;
            }
        }
    }

    public void onDeviceInfoGot(DeviceInfo deviceInfo) {
        LogHelper.netLog(albumId, "PTP", "Operations:" + LogHelper.toHexString(deviceInfo.mOperationsSupported)
                + "\nEvents:" + LogHelper.toHexString(deviceInfo.mEventsSupported)
                + "\nProperties:" + LogHelper.toHexString(deviceInfo.mDevicePropertiesSupported)
                + "\nFormats:" + LogHelper.toHexString(deviceInfo.mImageFormats));
    }

    /**
     * Stores which PTP operations the camera listed: 0x1004 GetStorageIDs, 0x1005 GetStorageInfo,
     * 0x1006 GetNumObjects, 0x1007 GetObjectHandles, 0x1008 GetObjectInfo, 0x1009 GetObject and
     * 0x100A GetThumb.
     */
    public void updateCameraSupportedOperation(Set<Integer> operationsSupported) {
        supportedOperation.getStorageIds = operationsSupported.contains(0x1004);
        supportedOperation.getStorageInfo = operationsSupported.contains(0x1005);
        supportedOperation.getNumObjects = operationsSupported.contains(0x1006);
        supportedOperation.getObjectHandles = operationsSupported.contains(0x1007);
        supportedOperation.getObjectInfo = operationsSupported.contains(0x1008);
        supportedOperation.getThumb = operationsSupported.contains(0x100A);
        supportedOperation.getObject = operationsSupported.contains(0x1009);
    }

    public void onCameraConnected() {

    }

    /**
     * Reports stage 5, between stage 4 at the start of init and stage 6 after the loop starts.
     */
    public void onSessionOpened() {
        notifyUsbStatus(5, null, this.deviceInfo);
    }

    /**
     * Registers an empty storage entry, then queues a handle load for only that card on the
     * priority queue, ahead of downloads.
     */
    public void onStorageAdd(int storageId) {
        LogHelper.i("存储卡添加:" + Integer.toHexString(storageId));
        this.storages.put(storageId, new CameraStorageInfo(storageId));
        List<Integer> list = new ArrayList<>();
        list.add(storageId);
        priorityActionQueue.add(new GetObjectHandlesAction(this, list));
    }


    public void onStorageRemoved(int storageId) {
        LogHelper.i("存储卡移除:" + Integer.toHexString(storageId));
        this.storages.put(storageId, new CameraStorageInfo(storageId));
    }

    /**
     * Drops any id in noFreeSpace, registers the rest, then loads their handles synchronously on
     * the calling thread. For ids {0x00010001, 0x00020000} only 0x00010001 is kept.
     */
    public void onStorageGot(int[] storageIdList) {
        List<Integer> noFreeSpace = Arrays.asList(0x00010000,0x00020000);
        List<Integer> list = Arrays.stream(storageIdList).filter(item -> !noFreeSpace.contains(item)).boxed().collect(Collectors.toList());
        for (int storageId : list) {
            CameraStorageInfo storageInfo = new CameraStorageInfo(storageId);
            this.storages.put(storageId, storageInfo);
        }
        if(list!=null){
            LogHelper.netLog(albumId, "PTP|照片", "相机初始化 storageIdList:"+list.size());
        }
        new GetObjectHandlesAction(this, list).execute();
    }

    /**
     * Appends to the storage's handle lists instead of replacing them. The storage must already be
     * registered, or this throws.
     */
    public void onObjectHandlesGot(int storageId, List<Integer> handles, List<Integer> rawHandles, boolean viable) {
        CameraStorageInfo storageInfo = this.storages.get(storageId);
        storageInfo.viable = viable;
        storageInfo.jpgHandlers.addAll(handles);
        storageInfo.rawHandlers.addAll(rawHandles);

        LogHelper.i("存储卡:" + storageId + ", 对象数量:" + storageInfo.jpgHandlers.size());
    }

    /**
     * Clearing connected ends both worker loops after their current pass. An arg above 1 reports
     * status 99 with the reason, otherwise status 0.
     */
    public void onDeviceDisconnect(int arg, String reason) {
        this.connected = false;
        if (arg > 1) {
            notifyUsbStatus(99, reason, null);
        } else {
            notifyUsbStatus(0, null, null);
        }
    }

    /**
     * Blocks the calling thread, often the PTP thread, for one second and then re-appends the
     * action at the tail of actionQueue. The finally block re-queues even if the sleep is
     * interrupted. When single is false, the action is not re-queued here.
     */
    public void onDeviceBusy(CameraAction cameraAction, boolean single) {
        if (single) {
            try {
                TimeUnit.SECONDS.sleep(1L);
            } catch (InterruptedException e) {
            } finally {
                this.actionQueue.add(cameraAction);
            }
        }
    }

    /**
     * Resolves the storage by handle, then by the object's storage id, then falls back to the -1
     * storage, which is where Panasonic, Fuji and remote Sony objects are filed.
     */
    public void onObjectInfoGot(int handle, ObjectInfo objectInfo) {
        CameraStorageInfo storageInfo = getStorageByHandler(handle);
        if (storageInfo == null) {
            storageInfo = this.storages.get(objectInfo.mStorageID);
            if (storageInfo == null) {
                storageInfo = this.storages.get(0xFFFFFFFF);
            }
        }
        storageInfo.objectsInfo.put(handle, objectInfo);
    }

    // 同步获取对象
    public void getObjectSync(int handle) {
        // Fetches the object info and then the original entirely on the calling thread, without
        // going through actionQueue.
        LogHelper.i("同步获取对象:" + handle);
        GetObjectInfoCommand getObjectInfoCommand = new GetObjectInfoCommand((UsbCamera) this, handle);
        getObjectInfoCommand.execute();
        if (getObjectInfoCommand.executeSuccessful()) {
            LogHelper.i("oid: " + Integer.toHexString(handle) + "captureTime: " + getObjectInfoCommand.getObjectInfo().captureTime);
            ObjectInfo objectInfo = getObjectInfoCommand.getObjectInfo();
            onObjectInfoGot(handle, objectInfo);
            getObjectContentSync(objectInfo);
        }
    }


    /**
     * Info is fetched synchronously. The original download itself is queued by getObjectContent.
     * Any failure is only logged.
     */
    public void getObject(int handle) {
        long start = System.currentTimeMillis();
        GetObjectInfoCommand getObjectInfoCommand = new GetObjectInfoCommand((UsbCamera) this, handle);
        getObjectInfoCommand.execute();
        if (getObjectInfoCommand.executeSuccessful()) {
            LogHelper.i("获得图片信息 用时" + (System.currentTimeMillis() - start));
            LogHelper.netLog(albumId, "PTP", "获取图片信息:"+handle+",用时:"+(System.currentTimeMillis() - start));
            ObjectInfo objectInfo = getObjectInfoCommand.getObjectInfo();
            // Only objects of format 0x3801, the value added to supportFormats in both
            // constructors, are recorded and fetched. Everything else is only logged.
            if (objectInfo!=null && objectInfo.mObjectFormatCode == 0x3801) {
                onObjectInfoGot(handle, objectInfo);
                getObjectContent(objectInfo);
            } else {
                if(objectInfo==null){
                    LogHelper.netLog(albumId, "PTP", "获取图片信息:"+handle+",失败.对象信息为空");
                }else{
                    LogHelper.netLog(albumId, "PTP", "获取图片信息:"+handle+",失败.对象格式错误:"+(int) objectInfo.mObjectFormatCode);
                }
            }
        }else{
            LogHelper.netLog(albumId, "PTP", "获取图片信息:"+handle+",失败."+getObjectInfoCommand.getResponseCode());
        }
    }

    // 同步获取图片内容
    public void getObjectContentSync(ObjectInfo objectInfo) {
        // Same filing as getObjectContent, but the original is downloaded right away on the
        // calling thread.
        int handle = objectInfo.objectHandler;
        // Objects from these cameras are filed under storage -1 whatever id the camera reports.
        if ((this instanceof PanasonicCamera) || (this instanceof FujiCamera)) {
            objectInfo.mStorageID = -1;
        }
        CameraStorageInfo storageInfo = this.storages.get(objectInfo.mStorageID);
        // The handle goes into jpgHandlers before onObjectInfoGot so that getStorageByHandler
        // finds this storage. The storage for mStorageID must already be in storages, or this line
        // throws.
        storageInfo.jpgHandlers.add(handle);
        onObjectInfoGot(handle, objectInfo);
        // Both conditions have to hold. With supportFormats holding only 0x3801, only that format
        // is downloaded.
        if (this.supportFormats.contains((int) objectInfo.mObjectFormatCode) && objectInfo.mObjectFormatCode == 0x3801) {
            if ((this instanceof PanasonicCamera) || (this instanceof FujiCamera)) {
                objectInfo.mStorageID = -1;
            }
            if (storageInfo != null) {
                GetOriginAction getOriginAction = new GetOriginAction(this, handle);
                getOriginAction.execute();
            }
        }
    }

    /**
     * Files the handle and its info under the right storage, then queues the original download on
     * actionQueue.
     */
    public void getObjectContent(ObjectInfo objectInfo) {
        int handle = objectInfo.objectHandler;
        // Remote Sony also goes under storage -1 here, because loadAllStorages never registers its
        // real storages.
        if ((this instanceof PanasonicCamera) || (this instanceof FujiCamera) || (this instanceof SonyCamera && ((SonyCamera) this).isRemote())) {
            objectInfo.mStorageID = -1;
        }
        CameraStorageInfo storageInfo = this.storages.get(objectInfo.mStorageID);
        storageInfo.jpgHandlers.add(handle);
        onObjectInfoGot(handle, objectInfo);
        // The format test is repeated because onObjectAdded leads here through getObject, which
        // already filtered on 0x3801.
        if (this.supportFormats.contains((int) objectInfo.mObjectFormatCode) && objectInfo.mObjectFormatCode == 0x3801) {
            if ((this instanceof PanasonicCamera) || (this instanceof FujiCamera)) {
                objectInfo.mStorageID = -1;
            }
            if (storageInfo != null) {
                this.actionQueue.add(new GetOriginAction(this, handle));
            }
        }
    }

    /**
     * Entry point for a new-object event. Subclasses can override it. Here it fetches info and
     * queues the download.
     */
    public void onObjectAdded(int handle) {
        getObject(handle);
    }

    /**
     * Handle and size are taken straight from the event, and the download is queued with no
     * separate info request.
     */
    public void onObjectAddedExt(int handle, int size) {
        EosGetObjectAction action =new EosGetObjectAction(this, handle, size);
        actionQueue.add(action);
    }

    /**
     * Removes the handle from whichever list holds it, so later lookups by handle no longer find
     * this storage. Cached objectsInfo entries are left in place.
     */
    public void onObjectRemoved(int handle) {
        CameraStorageInfo storageInfo = getStorageByHandler(handle);
        if (storageInfo != null) {
            if (storageInfo.jpgHandlers.contains(handle)) {
                storageInfo.jpgHandlers.remove(Integer.valueOf(handle));
            }
            if (storageInfo.rawHandlers.contains(handle)) {
                storageInfo.rawHandlers.remove((Integer) handle);
            }
        }
    }

    /**
     * Info is refetched on the PTP thread through actionQueue, not here.
     */
    public void onObjectInfoChanged(int handle) {
        LogHelper.i("Object Info Changed, handler:" + Integer.toHexString(handle));
        this.actionQueue.add(new GetObjectInfoAction(this, handle));
    }

    public void onObjectChanged(int objectHandle) {
        LogHelper.i("Object Changed, handler:" + Integer.toHexString(objectHandle));
    }

    /**
     * A cached entry resolves the promise at once with oid, captureTime and fileName. Otherwise
     * the lookup is queued and the action receives the promise.
     */
    public void getObjectInfo(int handle, Promise promise) {
        ObjectInfo objectInfo = getObjectInfoOnlyByCache(handle);
        if (objectInfo != null) {
            WritableMap objInfo = Arguments.createMap();
            objInfo.putInt("oid", objectInfo.objectHandler);
            objInfo.putDouble("captureTime", objectInfo.captureTime);
            objInfo.putString("fileName", objectInfo.mFilename);
            promise.resolve(objInfo);
            return;
        }
        this.actionQueue.add(new GetObjectInfoAction(this, handle, promise));
    }

    /**
     * Subclasses override this to supply their own event check, which the main loop runs about
     * once a second.
     */
    protected EventCheckAction getEventCheckAction() {
        return new EventCheckAction(this);
    }

    /**
     * Stores a value that is already known. The one-argument overload fetches the descriptor from
     * the camera instead.
     */
    public void onPropertyChanged(int propertyId, int value) {
        this.propValueMap.put(propertyId, value);
    }

    /**
     * Queues a descriptor fetch for the property, which later arrives through
     * onPropertyDescChanged.
     */
    public void onPropertyChanged(int propertyId) {
        this.actionQueue.add(new NikonGetDevicePropDescAction(this, propertyId));
    }

    public void onPropertyDescChanged(int propertyId, DevicePropDesc devicePropertyDesc) {
        this.propDescMap.put(propertyId, devicePropertyDesc);
    }

    // Nikon获得属性的回调
    public void onPropCodesRetrieve(List<Integer> dpcCodes) {
        // Queues one descriptor fetch per retrieved property code on actionQueue.
        dpcCodes.forEach(code -> this.onPropertyChanged(code));
    }

    /**
     * Only clears connected. The worker threads exit at the top of their next pass, and force has
     * no effect here.
     */
    public void shutDown(boolean force) {
        connected = false;
    }

    /**
     * Saves the thumbnail under the album's thumbnail folder using the object's file name, then
     * emits THUMB_SYNC with the handle and path.
     */
    public void onThumbReceived(int handle, byte[] data, long elapsed) {
        LogHelper.i("获得缩略图:" + Integer.toHexString(handle) + ", 大小:" + data.length + ", use: " + elapsed + "ms.");
        ObjectInfo thumbObjectInfo = getObjectInfoByCache(handle);
        String thumbRoot = CommonUtil.getCacheThumbRootByAlbumId(albumId);
        File thumbFile = new File(thumbRoot);
        File thumbTarget = new File(thumbFile, thumbObjectInfo.mFilename);
        // The canonical-path check rejects any file name, such as one containing "../", that would
        // land outside the thumbnail folder.
        if (!isWithin(thumbFile, thumbTarget)) {
            LogHelper.netLog(albumId, "PTP|照片", "缩略图文件名无效:" + Integer.toHexString(handle));
            return;
        }
        long start = System.currentTimeMillis();
        FileUtil.writeBytes2File(thumbTarget, data);
        long use = System.currentTimeMillis() - start;
        WritableMap map = Arguments.createMap();
        map.putInt("oid", handle);
        // Built by string joining, so it matches thumbTarget only when thumbRoot ends with a
        // separator.
        map.putString("path", thumbRoot + thumbObjectInfo.mFilename);
        CommonUtil.sendEvent("THUMB_SYNC", map);
        if (!this.inTest) {
            LogHelper.i("缩略图缓存成功, handler: 0x" + Integer.toHexString(handle) + ", use: " + use + "ms.");
        }
    }

    /**
     * Writes the original to the temp folder, then hands the final save to CACHE_THREAD so the PTP
     * thread can serve the next request.
     */
    public void onOriginReceived(int handle, byte[] data, long elapsed, String userData) {
        // Null data counts as a batch failure only when the request came with userData and a batch
        // is active.
        if (data == null) {
            LogHelper.netLog(albumId, "PTP|照片", "获得原始图片失败,图片可能已损坏");
            if (userData != null&&CommonUtil.taskStatistics!=null) {
                CommonUtil.taskStatistics.addFail();
                CommonUtil.notifyBatchCache();
            }
            return;
        }
        // In test mode bytes are only added up for throughput, and the per-image log is skipped.
        if (this.inTest) {
            this.testOriginBytes += data.length;
        } else {
            LogHelper.netLog(albumId, "PTP|照片", "获得原始图片:" + Integer.toHexString(handle) + ", 大小:" + data.length + ", use: " + elapsed + "ms.");
        }
        long start = System.currentTimeMillis();
        ObjectInfo objectInfo = getObjectInfoByCache(handle);
        LogHelper.i("获得对象信息 use:" + (System.currentTimeMillis() - start));
        String cachePath = CommonUtil.getCacheDir(albumId);
        String tempFolder = CommonUtil.getTempFolder(albumId);
        String tempPath = tempFolder + objectInfo.mFilename;
        // Rejects file names that would resolve outside the temp folder. This is counted as a
        // batch failure just like missing data.
        if (!isWithin(new File(tempFolder), new File(tempPath))) {
            LogHelper.netLog(albumId, "PTP|照片", "原始图片文件名无效:" + Integer.toHexString(handle));
            if (userData != null&&CommonUtil.taskStatistics!=null) {
                CommonUtil.taskStatistics.addFail();
                CommonUtil.notifyBatchCache();
            }
            return;
        }
        // Written synchronously before the pool task starts, so the task always finds the complete
        // temp file.
        FileUtil.writeBytes2File(new File(tempPath), data);
        // On success the temp file is deleted. Any failure in the save is counted as a batch
        // failure, and errors while counting are only logged.
        CACHE_THREAD.execute(() -> {
            try {
                CommonUtil.saveImageWithUniqueNameExt(cachePath, tempPath, userData, handle);
                new File(tempPath).delete();
            } catch (Throwable e) {
                try {
                    CommonUtil.taskStatistics.addFail();
                    CommonUtil.notifyBatchCache();
                    LogHelper.e(e);
                } catch (Throwable e1) {
                    LogHelper.e(e1);
                }
            }
        });
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. An IOException
     * counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /cache/thumbs2/a.jpg from matching a
            // base of /cache/thumbs.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 仅从缓存中获取对象
     */
    public ObjectInfo getObjectInfoOnlyByCache(int handle) {
        // Returns null for a handle that no storage lists, and never contacts the camera.
        ObjectInfo result = null;
        CameraStorageInfo storageInfo = getStorageByHandler(handle);
        if (storageInfo != null) {
            result = storageInfo.objectsInfo.get(handle);
        }
        return result;
    }

    /**
     * 从缓存或通讯中获取对象
     */
    public ObjectInfo getObjectInfoByCache(int handle) {
        // Cache first. On a miss, the info is fetched synchronously over USB and cached. A handle
        // that no storage lists returns null with no camera call.
        ObjectInfo result = null;
        CameraStorageInfo storageInfo = getStorageByHandler(handle);
        if (storageInfo != null) {
            result = storageInfo.objectsInfo.get(handle);
            // A failed command leaves result null and caches nothing, so the next call tries
            // again.
            if (result == null) {
                GetObjectInfoCommand getObjectInfoCommand = new GetObjectInfoCommand((UsbCamera) this, handle);
                getObjectInfoCommand.execute();
                if (getObjectInfoCommand.executeSuccessful()) {
                    result = getObjectInfoCommand.getObjectInfo();
                    storageInfo.objectsInfo.put(handle, result);
                }
            }
        }
        return result;
    }

    /**
     * Linear scan over all storages that returns the first one whose JPEG or RAW list holds the
     * handle. HashMap order decides which wins if two lists share a handle.
     */
    public CameraStorageInfo getStorageByHandler(int handle) {
        for (Map.Entry<Integer, CameraStorageInfo> entry : this.storages.entrySet()) {
            CameraStorageInfo storageInfo = entry.getValue();
            if (storageInfo.jpgHandlers.contains(handle) || storageInfo.rawHandlers.contains(handle)) {
                return storageInfo;
            }
        }
        return null;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public String getCameraId() {
        return cameraId;
    }

    /**
     * Public way for other code to queue work for the PTP thread, after any thumbnail on an idle
     * pass.
     */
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

    public HashMap<Integer, CameraStorageInfo> getStorages() {
        return storages;
    }

    /**
     * The stage is recorded only when a handler is set, so with no handler, status keeps its
     * previous value.
     */
    protected void notifyUsbStatus(int stage, String desc, DeviceInfo deviceInfo) {
        if (this.usbNotifyHandler != null) {
            this.status = stage;
            usbNotifyHandler.call(stage, desc, deviceInfo);
        }
    }
    /**
     * Re-sends the last recorded stage and device info so a newly attached listener can catch up.
     */
    public void updateUsbStatusToRN() {
        if (this.usbNotifyHandler != null) {
            this.usbNotifyHandler.call(this.status, null, this.deviceInfo);
        }
    }

    public interface UsbNotifyHandler {
        void call(int status, String desc, DeviceInfo deviceInfo);
    }

    public interface EventHandler {
        void call(String eventName, String eventData);
    }
}
