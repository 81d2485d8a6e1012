/*
 * Opens a PTP session by sending code 0x1002 with a single parameter of 1.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 打开PTP会话
 */
public class OpenSessionCommand extends PtpCommand {

    public OpenSessionCommand(final UTDeviceUsb deviceUsb) {
        super(deviceUsb);
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        // Runs before the base encode so the device's transaction id is already 0 when this
        // command is encoded.
        deviceUsb.setTransactionId(0);
        super.encodeCommand(buffer, 0x1002, 1);
    }

}
