/*
 * Sends code 0x9114 with a single parameter of 1. Reset and decoding are inherited from
 * PtpCommand.
 */
package com.rallerel.utime.camera.device.usb.commands.eos;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * Eos 启动PC模式
 */
public class EosSetPcModeCommand extends PtpCommand {

    public EosSetPcModeCommand(final UTDeviceUsb deviceUsb) {
        super(deviceUsb);
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x9114, 1);
    }

}
