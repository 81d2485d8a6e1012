/*
 * Writes one device property value to a Nikon camera over USB and, when the write succeeds,
 * records the requested value in the camera's cached properties.
 */
package com.rallerel.utime.ptp.action.nikon;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.camera.NikonCamera;
import com.rallerel.utime.ptp.usb.command.nikon.NikonSetDevicePropValueCommand;
import com.rallerel.utime.ptp.wifi.WifiCamera;

import java.util.Arrays;
import java.util.List;

public class NikonSetDevicePropValueAction extends CameraAction {

    private final int property;
    private final int value;
    /**
     * Passed to the command along with property and value; the action itself never reads it.
     */
    private final int datatype;

    public NikonSetDevicePropValueAction(Camera camera, int property, int value, int datatype) {
        super(camera);
        this.property = property;
        this.value = value;
        this.datatype = datatype;
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        // Casting requires a NikonCamera; another camera type throws ClassCastException before any
        // command is sent.
        NikonCamera nikonCamera = (NikonCamera) mCamera;
        NikonSetDevicePropValueCommand bulkCommand = new NikonSetDevicePropValueCommand(mCamera, property, value, datatype);
        bulkCommand.execute();
        if (bulkCommand.executeSuccessful()) {
            // The cache receives the value that was sent, not one read back; a failed write leaves
            // it unchanged.
            mCamera.onPropertyChanged(property, value);
        }
        if (property == 0xD1F0) {
            SPECIAL_CAMERA_LIST.contains(mCamera.getDeviceInfo().mModel);
        }
    }

    private static final List<String> SPECIAL_CAMERA_LIST = Arrays.asList("D850", "Z 6", "Z 7", "D5");

    @Override
    protected void executeWifi(WifiCamera mCamera) {

    }

}
