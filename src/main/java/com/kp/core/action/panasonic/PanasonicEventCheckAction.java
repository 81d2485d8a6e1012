/*
 * Panasonic event check that adds nothing of its own: execute runs the inherited EventCheckAction
 * behavior unchanged.
 */
package com.kp.core.action.panasonic;

import com.kp.core.Camera;
import com.kp.core.action.EventCheckAction;

public class PanasonicEventCheckAction extends EventCheckAction {

    public PanasonicEventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        super.execute();
    }
}
