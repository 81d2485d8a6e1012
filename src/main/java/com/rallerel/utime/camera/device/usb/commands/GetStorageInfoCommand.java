/*
 * Requests the description of the storage whose ID is passed to the constructor by sending code
 * 0x1005 with that ID. The reply is parsed into a UTStorageInfo held in storageInfo.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;
import com.rallerel.utime.camera.node.UTStorageInfo;

import java.nio.ByteBuffer;

/**
 * 指令 - 获取存储器信息
 */
public class GetStorageInfoCommand extends PtpCommand {

    /**
     * [参数] 存储ID
     */
    private final int storageId;
    /**
     * Set only by decodeData; this class does not override reset, so it keeps the last parsed
     * value.
     */
    private UTStorageInfo storageInfo;

    public GetStorageInfoCommand(final UTDeviceUsb deviceUsb, final int storageId) {
        super(deviceUsb);
        this.storageId = storageId;
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x1005, storageId);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        storageInfo = new UTStorageInfo(buffer);
    }

}
