package com.kp.core.action.sony;

import com.kp.core.Camera;
import com.kp.core.CameraAction;

public class SonyRemoteGetObjectAction extends CameraAction {

    public SonyRemoteGetObjectAction(Camera camera) {
        super(camera);
    }

    /**
     * Always reports the same fixed handle, 0xFFFFC001, instead of reading one from the camera.
     */
    @Override
    public void execute() {
        camera.onObjectAdded(0xFFFFC001);
    }
}
