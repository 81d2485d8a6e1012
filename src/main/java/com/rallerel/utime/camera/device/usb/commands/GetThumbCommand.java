/*
 * Fetches an object's thumbnail with code 0x100A and the constructor's handle, then decodes the
 * payload into an Android Bitmap returned by getThumbBitmap.
 */
package com.rallerel.utime.camera.device.usb.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 指令 - 获取缩略图
 */
public class GetThumbCommand extends PtpCommand {

    /**
     * [参数] 对象的ID
     */
    private final int objectHandlerId;
    /**
     * Null if no reply was decoded or BitmapFactory could not read the bytes as an image.
     */
    private Bitmap thumbBitmap;

    public GetThumbCommand(final UTDeviceUsb deviceUsb, final int objectHandlerId) {
        super(deviceUsb);
        this.objectHandlerId = objectHandlerId;
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x100A, objectHandlerId);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        try {
            // Works on the whole backing array rather than the buffer's position, so the image
            // must start 12 bytes into that array, right after the container header. A buffer
            // without an accessible array throws a RuntimeException, which is caught below.
            byte[] bytes = buffer.array();
            // Only dataLength - 12 bytes are decoded, so anything in the array beyond the reported
            // length is ignored.
            thumbBitmap = BitmapFactory.decodeByteArray(bytes, 12, dataLength - 12);
        } catch (RuntimeException e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

}
