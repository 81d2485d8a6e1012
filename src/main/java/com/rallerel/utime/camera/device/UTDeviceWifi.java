/*
 * Connects to a camera over Wi-Fi. initDevice creates a PtpWifiHandler handle and connects it to
 * the camera IP on a pool thread, waiting a bounded time for the outcome. The handle id, and a
 * session id stored through setDeviceSessionId, are exposed for the actions that talk to the
 * camera.
 */
package com.rallerel.utime.camera.device;

import com.rallerel.utime.camera.device.wifi.PtpWifiHandler;
import com.rallerel.utime.camera.node.UTNodeConnectBase;
import com.rallerel.utime.camera.node.UTNodeConnectWifi;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTThread;
import com.rallerel.utime.core.UTTool;
import com.rallerel.utime.utils.UTLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * UTDeviceWifi
 */
public class UTDeviceWifi extends UTDeviceBase {

    private String mCameraIp;

    private long mDeviceHandleId;

    private long mDeviceSessionId;

    @Override
    protected UTResult initDevice(UTNodeConnectBase connectBase) {

        UTNodeConnectWifi connectWifi = (UTNodeConnectWifi) connectBase;
        UTLog.i("UTDeviceWifi.initDevice ----------------------------------------> " + connectWifi.getCameraIp());
        mCameraIp = connectWifi.getCameraIp();


        Callable<UTResult> callable = () -> {
            // The handle is created inside the callable, so mDeviceHandleId is written on the pool
            // thread.
            mDeviceHandleId = PtpWifiHandler.createHandle();

            int result = PtpWifiHandler.connect(mDeviceHandleId, mCameraIp);

            // Only a return of 1 counts as connected; any other value yields 10004.
            if (result != 1) {
                return UTTool.createResult(10004, "createWIFIConnect fail -> " + mCameraIp);
            }

            return UTTool.createResultSuccess();
        };

        try {
            // The connection attempt is bounded by a 10 second timeout
            Future<UTResult> submit = UTThread.UT_THREAD_POOL.submit(callable);
            // On timeout, interruption or an exception thrown by the callable, the same 10004
            // result is returned, and the submitted task is not cancelled.
            return submit.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return UTTool.createResult(10004, "createWIFIConnect fail -> " + mCameraIp);
        }
    }

    public String getCameraIp() {
        return mCameraIp;
    }

    public long getDeviceHandleId() {
        return mDeviceHandleId;
    }

    public void setDeviceSessionId(long deviceSessionId) {
        this.mDeviceSessionId = deviceSessionId;
    }

    public long getDeviceSessionId() {
        return mDeviceSessionId;
    }

}
