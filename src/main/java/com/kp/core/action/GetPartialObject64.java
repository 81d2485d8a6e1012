/*
 * Camera action holding one object handle; it can be built only from this package or a subclass,
 * and running it does nothing.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;

public class GetPartialObject64 extends CameraAction {
    private int handler;

    protected GetPartialObject64(Camera camera, int handler, int location, int size) {
        super(camera);
        this.handler = handler;
    }

    @Override
    public void execute() {

    }
}
