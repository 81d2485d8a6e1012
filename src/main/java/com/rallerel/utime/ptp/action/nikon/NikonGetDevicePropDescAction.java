/*
 * Reads the description of one device property from a Nikon camera over USB and pushes both the
 * description and its current value into the camera's cached state.
 */
package com.rallerel.utime.ptp.action.nikon;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.model.DevicePropDesc;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.nikon.NikonGetDevicePropDescCommand;
import com.rallerel.utime.ptp.wifi.WifiCamera;

public class NikonGetDevicePropDescAction extends CameraAction {

    /**
     * Property code passed to the command and used as the key for both updates.
     */
    private final int property;

    public NikonGetDevicePropDescAction(Camera cameraInfo, int property) {
        super(cameraInfo);
        this.property = property;
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        NikonGetDevicePropDescCommand command = new NikonGetDevicePropDescCommand(mCamera, property);
        command.execute();
        if (command.executeSuccessful()) {
            DevicePropDesc devicePropDesc = command.getDevicePropDesc();
            // The description is stored before the value change is reported; on failure neither
            // update happens.
            mCamera.onPropertyDescChanged(property, devicePropDesc);
            mCamera.onPropertyChanged(property, devicePropDesc.currentValue);
        }
    }

    @Override
    protected void executeWifi(WifiCamera mCamera) {

    }

}
