/*
 * Holds the single active Camera in static state and passes its events on to registered listeners.
 * onCameraInit shuts down any previous camera before starting the new one, and most events are
 * dropped once no camera is set. List and photo events are posted through a Handler, while
 * connect, fail and disconnect callbacks run directly on the calling thread.
 */
package com.rallerel.utime.ptp;

import android.os.Handler;
import android.os.Looper;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.album.AlbumCameraManager;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;

import java.util.ArrayList;
import java.util.List;

public final class CameraService {

    private static Camera camera;

    /**
     * Bound to the looper of the thread that first loads this class, which is where posted
     * listener callbacks run.
     */
    private final static Handler HANDLER = new Handler(Looper.myLooper());
    private final static List<CameraListener> CAMERA_LISTENER_LIST = new ArrayList<>();

    public static void addCameraListener(CameraListener cameraListener) {
        // Adds a listener only when the list is empty, so only the first listener registered is
        // kept.
        if (CAMERA_LISTENER_LIST.isEmpty()) {
            CAMERA_LISTENER_LIST.add(cameraListener);
        }
    }

    public static void onCameraInit(Camera c) {

        if (CameraService.camera != null) {
            // The old camera is stopped without sending a close to the device before the new one
            // replaces it.
            CameraService.camera.shutDown(false);
            CameraService.camera = null;
        }
        CameraService.camera = c;

        CameraService.camera.init();
    }

    public static void onCameraConnected() {
        if (camera != null) {
            CAMERA_LISTENER_LIST.forEach(CameraListener::onCameraConnected);
        }
    }

    public static void onCameraConnectFailed(String message) {
        // Unlike the other events, this one is sent even when no camera is set.
        CAMERA_LISTENER_LIST.forEach(listener -> listener.onCameraConnectFailed(message));
    }


    public static synchronized void onCameraDisconnected(String cameraId, String message) {
        MainLog.getInstance().save(new MainLog.LogMap("CameraService", "onCameraDisconnected").put("reason", message));
        AlbumCameraManager.vibrate();

        // Disconnects from a camera that has already been replaced are logged but change nothing.
        if (camera != null && cameraId.equals(camera.getCameraId())) {
            camera.shutDown(false);
            CameraService.camera = null;
            CAMERA_LISTENER_LIST.forEach(listener -> listener.onCameraDisconnected(message));
        }
    }

    public static void onCaptureDateListUpdate() {
        if (camera != null) {
            HANDLER.post(() -> CAMERA_LISTENER_LIST.forEach(CameraListener::onCaptureDateListUpdate));
        }
    }

    public static void onObjectAdded(int objectHandler, PhotoObjectInfo photoObjectInfo) {
        if (camera != null) {
            HANDLER.post(() -> CAMERA_LISTENER_LIST.forEach(listener -> listener.onObjectAdded(objectHandler, photoObjectInfo)));
        }
    }

    public static void onObjectRemoved(int objectHandler) {
        if (camera != null) {
            HANDLER.post(() -> CAMERA_LISTENER_LIST.forEach(listener -> listener.onObjectRemoved(objectHandler)));
        }
    }

    public static void onObjectGot(int objectHandler, CameraAction.GetObjectOperation operation, boolean success) {
        HANDLER.post(() -> CAMERA_LISTENER_LIST.forEach(listener -> listener.onObjectGot(objectHandler, operation, success)));
    }

    public static Camera getCamera() {
        // Returns the camera only after onCameraConnected and before shutdown; during setup this
        // returns null.
        if (camera == null || !camera.activating || !camera.connected) {
            return null;
        }
        return camera;
    }


    public static boolean disconnect() {
        Camera tempCamera = getCamera();
        if (tempCamera != null) {
            // Closes through the session, so listeners hear of the disconnect once the worker runs
            // the close action; the result is true whether or not a camera was connected.
            camera.shutDown(true);
        }
        return true;
    }
}
