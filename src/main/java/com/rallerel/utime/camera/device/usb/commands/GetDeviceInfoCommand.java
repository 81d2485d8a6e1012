/*
 * Requests the camera's device description with code 0x1001 and parses the reply into a
 * UTDeviceInfo, which the caller reads through getDeviceInfo after the exchange.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;
import com.rallerel.utime.camera.node.UTDeviceInfo;

import java.nio.ByteBuffer;

/**
 * 指令 - 设备信息
 */
public class GetDeviceInfoCommand extends PtpCommand {

    /**
     * Null until a data phase is decoded, and cleared again by reset, so a reused command does not
     * return an earlier reply.
     */
    private UTDeviceInfo deviceInfo;

    public GetDeviceInfoCommand(final UTDeviceUsb deviceUsb) {
        super(deviceUsb);
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x1001);
    }

    @Override
    public void reset() {
        super.reset();
        deviceInfo = null;
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        // UTDeviceInfo reads from the buffer's current position; dataLength is not used here.
        deviceInfo = new UTDeviceInfo(buffer);
    }

    public UTDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

}
