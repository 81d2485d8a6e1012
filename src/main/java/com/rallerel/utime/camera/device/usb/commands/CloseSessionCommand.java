/*
 * Ends the PTP session on a USB camera by encoding a command with code 0x1003 and no parameters.
 * Decoding and reset are inherited unchanged from PtpCommand.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 关闭PTP会话
 */
public class CloseSessionCommand extends PtpCommand {

    public CloseSessionCommand(final UTDeviceUsb deviceUsb) {
        super(deviceUsb);
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        encodeCommand(buffer, 0x1003);
    }

}
