/*
 * Lists the object handles in one storage, filtered by object format. Encoding sends code 0x1007
 * with storageId, objectFormat and a third parameter of 0, and decodeData reads the reply as an
 * array of 32-bit values.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.PacketUtil;
import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 指令 - 获取对象的句柄
 */
public class GetObjectHandlesCommand extends PtpCommand {

    /**
     * [参数] 存储ID
     */
    private final int storageId;
    /**
     * [参数] 对象格式
     */
    private final int objectFormat;
    private int[] objectHandles;

    public GetObjectHandlesCommand(final UTDeviceUsb deviceUsb, final int storageId, final int objectFormat) {
        super(deviceUsb);
        this.storageId = storageId;
        this.objectFormat = objectFormat;
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x1007, storageId, objectFormat, 0);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        // Parsing is left to PacketUtil.readU32Array, starting at the buffer's current position;
        // dataLength is not consulted.
        objectHandles = PacketUtil.readU32Array(buffer);
    }

    public int[] getObjectHandles() {
        // Never returns null: before any reply is decoded callers get an empty array, so they can
        // loop without a null check.
        return objectHandles == null ? new int[0] : objectHandles;
    }

}
