/*
 * Asks the camera for its storage IDs with code 0x1004 and no parameters, and parses the reply as
 * an array of 32-bit values.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.PacketUtil;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 指令 - 获取存储器的ID数组
 */
public class GetStorageIdsCommand extends PtpCommand {

    private int[] storageIds;

    public GetStorageIdsCommand(final UTDeviceUsb deviceUsb) {
        super(deviceUsb);
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x1004);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        storageIds = PacketUtil.readU32Array(buffer);
    }

    public int[] getStorageIds() {
        // Returns an empty array rather than null until a reply is decoded, so callers can iterate
        // directly.
        return storageIds == null ? new int[0] : storageIds;
    }

}
