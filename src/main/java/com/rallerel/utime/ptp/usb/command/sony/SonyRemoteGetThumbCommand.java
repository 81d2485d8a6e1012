/*
 * Requests a thumbnail with operation 0x100A and parameter 0xFFFFC001, then decodes the reply
 * payload into an Android Bitmap.
 */
package com.rallerel.utime.ptp.usb.command.sony;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class SonyRemoteGetThumbCommand extends UsbCommand {

    private Bitmap thumbBitmap;

    public SonyRemoteGetThumbCommand(UsbCamera usbCamera) {
        super(usbCamera);
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        super.encodeCommand(commandBuffer, 0x100A, 0xFFFFC001);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        try {
            // Decodes from offset 12 to skip the container header. BitmapFactory returns null for
            // bytes it cannot decode, so thumbBitmap may be null afterwards.
            thumbBitmap = BitmapFactory.decodeByteArray(buffer.array(), 12, length - 12);
        } catch (RuntimeException e) {
        } catch (OutOfMemoryError e) {
            // On running out of memory, it asks for garbage collection and leaves thumbBitmap
            // unchanged instead of rethrowing.
            System.gc();
        }
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }
}
