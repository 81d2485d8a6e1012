/*
 * Opens a Nikon USB session through the shared OpenSessionAction flow, logging the attempt first
 * and finishing by calling the Nikon camera's own onSessionOpened.
 */
package com.rallerel.utime.ptp.action.nikon;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.action.OpenSessionAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.camera.NikonCamera;

public class NikonOpenSessionAction extends OpenSessionAction {

    public NikonOpenSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        MainLog.getInstance().save(new MainLog.LogMap("executeUsb", "NikonOpenSessionAction"));
        mCamera.getUsbConnection().getUsbDevice().getProductId();
        super.executeUsb(mCamera);
    }

    /**
     * The cast requires the USB camera to be a NikonCamera; any other type throws
     * ClassCastException.
     */
    @Override
    protected void onUsbSessionOpened(UsbCamera mCamera) {
        ((NikonCamera) mCamera).onSessionOpened();
    }

}
