package com.rallerel.utime.camera.device;

import com.rallerel.utime.camera.UTManageDevice;
import com.rallerel.utime.camera.device.actions.CaptureNewPhotoAction;
import com.rallerel.utime.camera.device.actions.DisconnectDeviceAction;
import com.rallerel.utime.camera.device.actions.GetDeviceInfoAction;
import com.rallerel.utime.camera.device.actions.PhotoImportAction;
import com.rallerel.utime.camera.device.actions.PhotoImportGetAction;
import com.rallerel.utime.camera.device.actions.PhotoObjectGetAction;
import com.rallerel.utime.camera.node.UTDeviceInfo;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoImport;
import com.rallerel.utime.camera.node.UTNodeCameraPhotoUpload;
import com.rallerel.utime.camera.node.UTNodeConnectBase;
import com.rallerel.utime.camera.node.UTNodeFileHandle;
import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTTool;
import com.rallerel.utime.utils.UTLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * UTDeviceBase
 */
public abstract class UTDeviceBase extends Thread {

    protected final LinkedBlockingQueue<UTDeviceBaseAction> actionQueue = new LinkedBlockingQueue<>();
    protected final Map<Integer, Map<Integer, String>> storageMap = new HashMap<>();

    protected ConcurrentHashMap<Integer, UTNodeFileHandle> mFileHandleMap = new ConcurrentHashMap<>();

    protected String deviceId;
    protected UTConfig.Camera.ConnectType connectType;
    protected UTDeviceInfo deviceInfo;

    private boolean stopped = false;
    private long lastEventCheckTimeMillis = System.currentTimeMillis();

    /**
     * Sets deviceId before the duplicate check. On error 10006, or any failed step, the method
     * returns early: the worker thread is not started and the device is not registered. A device
     * that registration refuses also gets 10006, and its worker disconnects and stops.
     */
    public UTResult createConnectDevice(UTNodeConnectBase connectBase) {
        deviceId = connectBase.getDeviceId();
        UTLog.i("UTDeviceBase.createConnectDevice -> " + connectBase.getDeviceId());
        if (UTManageDevice.getInstance().getDeviceConnectMap().containsKey(deviceId)) {
            return UTTool.createResult(10006, "当前设备已存在");
        }
        connectType = connectBase.getConnectType();
        UTResult result = initDevice(connectBase);
        if (!UTTool.checkResult(result)) {
            return result;
        }

        // Device info is read on the caller's thread before start(), so the worker never runs for
        // a device whose info could not be read.
        UTDeviceBaseAction getDeviceInfoAction = new GetDeviceInfoAction(this);
        result = getDeviceInfoAction.execute();

        if (!UTTool.checkResult(result)) {
            return result;
        }

        // Queued before start(), so this is the first action the worker takes from the queue.
        actionQueue.add(new PhotoImportGetAction(this));
        // A Thread can be started only once, so calling this method a second time on the same
        // instance throws IllegalThreadStateException.
        this.start();
        UTManageDevice.getInstance().registerDevice(this);
        // The same camera under another id is refused: its worker disconnects and stops.
        if (UTManageDevice.getInstance().getDevice(deviceId) != this) {
            shutdown();
            return UTTool.createResult(10006, "当前设备已存在");
        }

        return result;
    }

    protected abstract UTResult initDevice(UTNodeConnectBase connectBase);

    @Override
    public void run() {
        // Every action runs here, one at a time, so actions on one device never overlap. An
        // exception from an action is swallowed and the loop carries on. Once stopped, it ends
        // after the queued disconnect has run.
        while (true) {
            synchronized (this) {
                if (stopped && actionQueue.isEmpty()) {
                    break;
                }
            }
            try {
                long currTimeMillis = System.currentTimeMillis();
                // Poll the camera for new photos at most every 500 ms
                if (lastEventCheckTimeMillis + 500 < currTimeMillis) {
                    lastEventCheckTimeMillis = currTimeMillis;
                    actionQueue.add(new CaptureNewPhotoAction(this));
                }
                // The timed poll makes the loop wake at least every 500 ms even with an empty
                // queue, to re-check stopped and schedule the next photo check.
                UTDeviceBaseAction action = actionQueue.poll(500, TimeUnit.MILLISECONDS);

                if (action != null) action.execute();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Only queues the request; it runs later on the worker thread and its result is not returned
     * here.
     */
    public void photoImport(UTNodeCameraPhotoImport usbNodeCameraPhotoImport) {
        actionQueue.add(new PhotoImportAction(this, usbNodeCameraPhotoImport));
    }

    public void photoUpload(UTNodeCameraPhotoUpload usbNodeCameraPhotoUpload) {
        actionQueue.add(new PhotoObjectGetAction(this, usbNodeCameraPhotoUpload));
    }

    public synchronized void shutdown() {
        stopped = true;
        actionQueue.clear();
        // Moves the next check about 1000 seconds ahead so the loop queues no further
        // CaptureNewPhotoAction.
        lastEventCheckTimeMillis = System.currentTimeMillis() + 1000000;
        actionQueue.add(new DisconnectDeviceAction(this));
    }

    public UTConfig.Camera.ConnectType getConnectType() {
        return connectType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public UTDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(UTDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Map<Integer, Map<Integer, String>> getStorageMap() {
        return storageMap;
    }

    public ConcurrentHashMap<Integer, UTNodeFileHandle> getFileHandleMap() {
        return mFileHandleMap;
    }
}
