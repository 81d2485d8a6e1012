/*
 * Ends the camera connection: over USB it sends a close-session command, and over Wi-Fi it closes
 * the connection by its handle id.
 */
package com.rallerel.utime.camera.device.actions;

import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.device.UTDeviceBaseAction;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.UTDeviceWifi;
import com.rallerel.utime.camera.device.usb.commands.CloseSessionCommand;
import com.rallerel.utime.camera.device.wifi.PtpWifiHandler;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTTool;

public class DisconnectDeviceAction extends UTDeviceBaseAction {

    public DisconnectDeviceAction(UTDeviceBase deviceBase) {
        super(deviceBase);
    }

    @Override
    public UTResult executeUsb(UTDeviceUsb deviceUsb) {
        // The command's outcome is not checked, so disconnect reports success either way.
        new CloseSessionCommand(deviceUsb).handleCommand();
        return UTTool.createResultSuccess();
    }

    @Override
    protected UTResult executeWifi(UTDeviceWifi deviceWifi) {
        // Any exception from closing is swallowed, so a connection that is already gone still
        // yields success.
        try {
            PtpWifiHandler.closeConnect(deviceWifi.getDeviceHandleId());
        } catch (Exception e) {
            //nothing to do
        }
        return UTTool.createResultSuccess();
    }
}
