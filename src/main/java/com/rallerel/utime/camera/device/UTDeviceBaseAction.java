/*
 * Base for device actions: execute() casts the device to its USB or Wi-Fi subclass, chosen by
 * connect type, and calls the matching abstract method.
 */
package com.rallerel.utime.camera.device;

import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTResult;

/**
 * UTDeviceBaseAction
 */
public abstract class UTDeviceBaseAction {

    protected final UTDeviceBase deviceBase;

    protected UTDeviceBaseAction(UTDeviceBase deviceBase) {
        this.deviceBase = deviceBase;
    }

    public UTResult execute() {
        if (deviceBase.getConnectType() == UTConfig.Camera.ConnectType.USB) {
            return executeUsb((UTDeviceUsb) deviceBase);
        }
        // Any connect type other than USB falls through to the Wi-Fi path.
        return executeWifi((UTDeviceWifi) deviceBase);
    }

    protected abstract UTResult executeUsb(UTDeviceUsb usbDevice);

    protected abstract UTResult executeWifi(UTDeviceWifi wifiDevice);
}
