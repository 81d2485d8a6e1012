/*
 * Builds its own parameterless command for operation 0x900D and keeps the returned payload, minus
 * its 12-byte header, in array, with its size in length.
 */
package com.kp.core.usb.command.panasonic;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class PanasonicEventCheckCommand  extends PtpCommand {

    private byte[] array;
    private int length;

    private String getTag(String msg) {
        return "KP_PACKET " + this + " | " + msg + " --->";
    }

    public PanasonicEventCheckCommand(Camera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer buff) {
        int transid = camera.nextTransactionId();
        // 12 is the whole command: a 4-byte length, a 2-byte type 1, a 2-byte code and a 4-byte
        // transaction id, with no parameters.
        buff.putInt(12); // Encoded command length
        buff.putShort((short) 1);
        buff.putShort((short) 0x900D);
        buff.putInt(transid);
    }

    @Override
    protected void decodeData(ByteBuffer buff, int datalen) {
        // As in the other event checks, datalen 40 yields length 28 taken from buffer index 12
        // onward, and array keeps 12 trailing zero bytes.
        byte[] buffer = buff.array();
        int total = Math.max(0, Math.min(datalen, buffer.length));
        array = new byte[total];
        length = Math.max(0, total - 12);
        if (length > 0) {
            System.arraycopy(buffer, 12, array, 0, length);
        }
    }

    public byte[] getArray() {
        return array;
    }

    public int getLength() {
        return length;
    }
}
