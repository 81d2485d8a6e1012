/*
 * Reads the descriptor of one Nikon property. When the command succeeds with a non-null
 * descriptor, the camera receives the descriptor first and then the descriptor's current value as
 * a property change. Any failure returns without notifying the camera.
 */
package com.kp.core.action.nikon;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.model.DevicePropDesc;
import com.kp.core.usb.command.nikon.NikonGetDevicePropDescCommand;

public class NikonGetDevicePropDescAction extends CameraAction {

    private final int property;

    public NikonGetDevicePropDescAction(Camera camera, int property) {
        super(camera);
        this.property = property;
    }

    @Override
    public void execute() {
        NikonGetDevicePropDescCommand cmd = new NikonGetDevicePropDescCommand(camera, property);
        cmd.execute();

        if (!cmd.executeSuccessful() || cmd.getDevicePropDesc() == null)
            return;

        DevicePropDesc devicePropDesc = cmd.getDevicePropDesc();
        camera.onPropertyDescChanged(property, devicePropDesc);
        camera.onPropertyChanged(property, devicePropDesc.currentValue);
    }
}
