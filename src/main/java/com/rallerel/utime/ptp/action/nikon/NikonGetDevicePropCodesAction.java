package com.rallerel.utime.ptp.action.nikon;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.nikon.NikonGetDevicePropCodesCommand;
import com.rallerel.utime.ptp.wifi.WifiCamera;

import java.util.Arrays;

public class NikonGetDevicePropCodesAction extends CameraAction {

    public NikonGetDevicePropCodesAction(Camera cameraInfo) {
        super(cameraInfo);
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        // The request is sent only when the device lists operation 0x90CA as supported; otherwise
        // nothing happens and initialization goes on. A listed but failed request fails
        // initialization.
        if (Arrays.stream(mCamera.getDeviceInfo().mOperationsSupported).anyMatch(value -> value == 0x90CA)) {
            NikonGetDevicePropCodesCommand command = new NikonGetDevicePropCodesCommand(mCamera);
            command.execute();
            if (command.executeSuccessful()) {
                mCamera.onPropCodesRetrieve(command.getPropCodes());
            } else {
                camera.onInitFailed(0, "session开启失败，请重启相机后重试~");
            }
        }
    }

    @Override
    protected void executeWifi(WifiCamera mCamera) {

    }

}
