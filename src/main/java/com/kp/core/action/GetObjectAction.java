/*
 * Holds an object handle, an album id and a GetObjectOperation for a camera; its execute and
 * failure hook send no command and change no state.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;

public class GetObjectAction extends CameraAction {
    private int objectHandler;
    private final GetObjectOperation operation;
    private String albumId;

    public GetObjectAction(Camera camera, int objectHandler, String albumId, GetObjectOperation operation) {
        super(camera);
        this.objectHandler = objectHandler;
        this.operation = operation;
        this.albumId = albumId;
    }

    @Override
    public void execute() {
    }

    private void onObjectFailed(int errorCode, boolean retry) {
    }
}
