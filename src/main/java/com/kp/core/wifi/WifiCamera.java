/*
 * Represents a camera reached over Wi-Fi by IP address. It stores the address, whether the camera
 * provides the hotspot, a fixed handler id and a mutable session id, and it picks a
 * manufacturer-specific event-check action.
 */
package com.kp.core.wifi;

import com.kp.core.Camera;
import com.kp.core.ConnectType;
import com.kp.core.action.EventCheckAction;
import com.kp.core.action.canon.EosEventCheckAction;
import com.kp.core.action.nikon.NikonEventCheckAction;

public class WifiCamera extends Camera {
    private final String ip;
    private final boolean cameraHotSpot;
    public final long handlerId;
    /**
     * Stays 0 until setSessionId is called.
     */
    private long sessionId;

    public WifiCamera(String ip, boolean cameraHotSpot, long handlerId, String albumId) {
        super(ConnectType.WIFI, ip, albumId);
        this.ip = ip;
        this.cameraHotSpot = cameraHotSpot;
        this.handlerId = handlerId;
    }

    private class BeatHeartThread extends Thread {
        @Override
        public void run() {
            while (connected) {
            }
        }
    }


    @Override
    public void onCameraConnected() {
        super.onCameraConnected();
    }

    @Override
    public void shutDown(boolean disposeSdk) {
        super.shutDown(disposeSdk);
    }


    public String getIp() {
        return ip;
    }

    public boolean isCameraHotSpot() {
        return cameraHotSpot;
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
        // The two listed manufacturers get their own EventCheckAction subtypes; every other
        // manufacturer uses the base EventCheckAction.
        switch (getManufacturer()) {
            case CANON:
                return new EosEventCheckAction(this);
            case NIKON:
                return new NikonEventCheckAction(this);
            default:
                return new EventCheckAction(this);
        }
    }
}
