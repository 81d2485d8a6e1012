/*
 * Fetches the device info and, on success, stores the supported operations, the info and the
 * manufacturer on the camera before notifying it. On failure or a null info it reports disconnect
 * code 10.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.CameraManufacturer;
import com.kp.core.model.DeviceInfo;
import com.kp.core.usb.command.GetDeviceInfoCommand;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

//获取相机信息
public class GetDeviceInfoAction extends CameraAction {

    public GetDeviceInfoAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        GetDeviceInfoCommand command = new GetDeviceInfoCommand(camera);
        command.execute();
        if (command.executeSuccessful() && command.getDeviceInfo() != null) {
            DeviceInfo deviceInfo = command.getDeviceInfo();
            // The int array is boxed into a set, so duplicate operation codes collapse.
            Set<Integer> operations = Arrays.stream(deviceInfo.mOperationsSupported).boxed().collect(Collectors.toSet());
            camera.updateCameraSupportedOperation(operations);
            camera.deviceInfo = deviceInfo;
            camera.manufacturer = CameraManufacturer.getInstance(deviceInfo.mManufacturer);
            // The fields are assigned first so that the callback already sees the new device info
            // and manufacturer.
            camera.onDeviceInfoGot(command.getDeviceInfo());
        } else {
            camera.onDeviceDisconnect(10, "相机初始化失败");
        }
    }
}
