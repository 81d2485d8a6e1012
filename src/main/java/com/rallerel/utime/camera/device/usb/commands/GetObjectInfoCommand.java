/*
 * Fetches the metadata of a single object. Encoding sends code 0x1008 with the handle from the
 * constructor, decodeData builds a UTObjectInfo from the reply, and getObjectInfo returns it.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;
import com.rallerel.utime.camera.node.UTObjectInfo;

import java.nio.ByteBuffer;

/**
 * 指令 - 获取对象信息
 */
public class GetObjectInfoCommand extends PtpCommand {
    /**
     * [参数] 对象的ID
     */
    private final int objectHandleId;
    /**
     * Null before a reply is decoded and after reset, so callers must check it.
     */
    private UTObjectInfo objectInfo;

    public GetObjectInfoCommand(final UTDeviceUsb deviceUsb, final int objectHandleId) {
        super(deviceUsb);
        this.objectHandleId = objectHandleId;
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x1008, objectHandleId);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        // dataLength is unused; UTObjectInfo reads straight from the buffer.
        objectInfo = new UTObjectInfo(buffer);
    }

    @Override
    public void reset() {
        super.reset();
        objectInfo = null;
    }

    public UTObjectInfo getObjectInfo() {
        return objectInfo;
    }

}
