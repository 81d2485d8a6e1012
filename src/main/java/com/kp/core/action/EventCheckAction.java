/*
 * Camera action bound to a camera through the base constructor; running it sends no command and
 * changes no state.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;

public class EventCheckAction extends CameraAction {

    public EventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
    }
}
