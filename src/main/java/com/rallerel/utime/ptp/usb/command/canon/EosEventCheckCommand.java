/*
 * Sends a Canon command with operation code 0x9116 and no parameters, then keeps the reply's
 * payload after its 12-byte container header so callers can read the raw bytes and how many of
 * them are valid.
 */
package com.rallerel.utime.ptp.usb.command.canon;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class EosEventCheckCommand extends UsbCommand {

    private byte[] array;
    private int length;

    public EosEventCheckCommand(UsbCamera usbCamera) {
        super(usbCamera);
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        encodeCommand(commandBuffer, 0x9116);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // The array is sized to the whole reply but only length - 12 bytes are filled. For a
        // 40-byte reply, bytes 12..39 land at 0..27 and getLength returns 28, so use getLength
        // rather than array.length.
        array = new byte[length];
        byte[] all = buffer.array();
        System.arraycopy(all, 12, array, 0, length - 12);
        this.length = length - 12;
    }

    public byte[] getArray() {
        return array;
    }

    public int getLength() {
        return length;
    }
}
