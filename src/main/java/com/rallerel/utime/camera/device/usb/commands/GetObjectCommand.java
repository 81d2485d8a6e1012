/*
 * Downloads one object's raw bytes from the camera. Encoding sends code 0x1009 with the handle
 * given to the constructor, decodeData copies the payload out of the receive buffer, and
 * getObjectBytes hands it to the caller. reset clears the bytes so a reused command starts empty.
 */
package com.rallerel.utime.camera.device.usb.commands;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 指令 - 获取对象
 */
public class GetObjectCommand extends PtpCommand {

    /**
     * [参数] 对象的ID
     */
    private final int objectHandlerId;
    /**
     * Null until decodeData allocates it, and null again after reset.
     */
    private byte[] objectBytes;

    public GetObjectCommand(final UTDeviceUsb deviceUsb, final int objectHandlerId) {
        super(deviceUsb);
        this.objectHandlerId = objectHandlerId;
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x1009, objectHandlerId);
    }

    @Override
    public void reset() {
        super.reset();
        objectBytes = null;
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        try {
            // dataLength counts the 12-byte container header, which the buffer is already past.
            objectBytes = new byte[dataLength - 12];
            buffer.get(objectBytes, 0, objectBytes.length);
            responseCode = 0x200F;
        } catch (RuntimeException e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    public byte[] getObjectBytes() {
        return objectBytes;
    }

}
