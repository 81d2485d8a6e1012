/*
 * A Camera reached over Wi-Fi, identified by its IP and a handler id used with WifiPtpHandler. It
 * picks a manufacturer-specific event-check action. For Canon bodies, a heartbeat thread started
 * on connection sends a beat every 2 seconds and reports the camera disconnected when the
 * handler's heartbeat value reaches 10 seconds.
 */
package com.rallerel.utime.ptp.wifi;

import android.util.Log;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraManufacturer;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.action.canon.EosEventCheckAction;
import com.rallerel.utime.ptp.action.nikon.NikonEventCheckAction;
import com.tencent.bugly.library.Bugly;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WifiCamera extends Camera {

    private final String ip;
    /**
     * Key used for every WifiPtpHandler call made by the heartbeat thread.
     */
    private final long handlerId;
    private long sessionId;
    /**
     * Created in the constructor but only started for Canon. For any other manufacturer it is set
     * to null on connection.
     */
    private BeatHeartThread beatHeartThread;

    public WifiCamera(String ip, long handlerId) {
        super(ConnectType.WIFI, ip);
        this.ip = ip;
        this.handlerId = handlerId;
        beatHeartThread = new BeatHeartThread();
    }

    @Override
    public void onCameraConnected() {
        // The superclass runs first, so getManufacturer is consulted after the base connection
        // handling.
        super.onCameraConnected();
        if (getManufacturer() == CameraManufacturer.CANON) {
            beatHeartThread.start();
        } else {
            beatHeartThread = null;
        }
    }

    public String getIp() {
        return ip;
    }

    public long getHandlerId() {
        return handlerId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        // Canon and Nikon get their own event-check actions. Every other manufacturer falls back
        // to the generic EventCheckAction.
        switch (getManufacturer()) {
            case CANON:
                return new EosEventCheckAction(this);
            case NIKON:
                return new NikonEventCheckAction(this);
            default:
                return new EventCheckAction(this);
        }
    }

    private class BeatHeartThread extends Thread {
        @Override
        public void run() {
            // Runs until the inherited connected flag becomes false. Each pass sleeps first, so
            // the first check happens 2 seconds after start.
            while (connected) {
                try {
                    TimeUnit.SECONDS.sleep(2L);

                    long handlerId = WifiCamera.this.handlerId;
                    long ms = WifiPtpHandler.lastBeatHeartRecvTime(handlerId);
                    // A value of 10 000 or more counts as a heartbeat timeout. For example, 12 000
                    // triggers the disconnect path, while 9 999 leads to sending a beat.
                    if (ms >= 10_000L) {
                        String.format(Locale.CHINA, "wifi心跳超时 {cameraModel=%s, time=%d}", getDeviceInfo().mModel, ms);
                        Bugly.postException(4, "testErrorType", "testErrorMsg", "testStack", null);
                        // Reports the disconnect to CameraService. The following continue skips
                        // sending a beat, and the loop condition decides whether to keep going.
                        CameraService.onCameraDisconnected(getCameraId(), "wifi心跳超时");
                        continue;
                    }
                    Log.i("PTP", "SendBeatHeart.android");
                    WifiPtpHandler.sendBeatHeart(handlerId);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
