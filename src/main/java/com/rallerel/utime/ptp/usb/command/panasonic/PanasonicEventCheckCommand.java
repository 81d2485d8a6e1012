/*
 * Sends a Panasonic command with code 0x900D, writing the 12-byte command header by hand instead
 * of using the shared encoder. It logs the bytes it sent and keeps the reply payload past its
 * header as raw bytes with a count of valid ones.
 */
package com.rallerel.utime.ptp.usb.command.panasonic;

import com.rallerel.utime.ptp.PacketUtil;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class PanasonicEventCheckCommand extends UsbCommand {

    private byte[] array;
    private int length;

    public PanasonicEventCheckCommand(UsbCamera usbCamera) {
        super(usbCamera);
    }

    private String getTag(String prefix) {
        return "KP_PACKET " + this + " | " + prefix + " --->";
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        // Each call takes a fresh id from the connection. Encoding the same command twice
        // therefore uses two different transaction ids.
        int transactionId = usbCamera.getUsbConnection().nextTransactionId();
        // Header only, no parameters: length 12, block type 1, code 0x900D, then the transaction
        // id. That makes the total length equal to the header size.
        commandBuffer.putInt(12);
        commandBuffer.putShort((short) 1);
        commandBuffer.putShort((short) 0x900D);
        commandBuffer.putInt(transactionId);
        // Dumps exactly the 12 header bytes just written, tagged with this command and its
        // transaction id.
        PacketUtil.logHexdump(getTag("发送数据 t = " + transactionId), commandBuffer.array(), 12);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        array = new byte[length];
        byte[] all = buffer.array();
        // For a 40-byte reply, bytes 12..39 are copied and length becomes 28. The rest of the
        // length-sized array stays zero.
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
