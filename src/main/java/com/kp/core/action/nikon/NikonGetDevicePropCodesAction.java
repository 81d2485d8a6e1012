/*
 * Fetches the list of Nikon property codes only when the device info lists operation 0x90CA. On
 * success the codes go to the camera, and on failure the camera gets a disconnect with code 12.
 * Without the operation nothing is done.
 */
package com.kp.core.action.nikon;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.command.nikon.NikonGetDevicePropCodesCommand;

import java.util.Arrays;

public class NikonGetDevicePropCodesAction extends CameraAction {

    public NikonGetDevicePropCodesAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        if (Arrays.stream(camera.getDeviceInfo().mOperationsSupported).anyMatch(value -> value == 0x90CA)) {
            NikonGetDevicePropCodesCommand cmd = new NikonGetDevicePropCodesCommand(camera);
            cmd.execute();
            if (cmd.executeSuccessful()) {
                camera.onPropCodesRetrieve(cmd.getPropCodes());
            } else {
                camera.onDeviceDisconnect(12, "获取相机属性失败");
            }
        }
    }
}
