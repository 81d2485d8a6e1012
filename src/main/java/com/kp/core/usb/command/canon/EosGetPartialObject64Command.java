/*
 * Builds its own 28-byte command for operation 0x9172 carrying handler, offset, size and a zero
 * parameter, then copies the data phase, minus its 12-byte header, into objectBytes.
 */
package com.kp.core.usb.command.canon;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class EosGetPartialObject64Command extends PtpCommand {

    private int handler;
    private int offset;
    private int size;
    private byte[] objectBytes;

    public EosGetPartialObject64Command(Camera camera, int handler, int offset, int size) {
        super(camera);
        this.handler = handler;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public void encodeCommand(ByteBuffer buff) {
        // The length 28 is the 12-byte header (length, type 1, code, transaction id) plus four
        // 4-byte parameters, and each encode draws its transaction id from
        // camera.nextTransactionId().
        int transid = camera.nextTransactionId();
        buff.putInt(28); // Encoded command length
        buff.putShort((short) 1);
        buff.putShort((short) 0x9172);
        buff.putInt(transid);
        buff.putInt(handler);
        buff.putInt(offset);
        buff.putInt(size);
        buff.putInt(0); // reserved
    }

    @Override
    public void reset() {
        super.reset();
        objectBytes = null;
    }

    @Override
    protected void decodeData(ByteBuffer buff, int datalen) {
        int PTPHeaderLength = 12;
        try {
            // Reads from buff's current position, not from index 0. A datalen below 12, or too few
            // remaining bytes, throws; the exception is printed and responseCode is left
            // unchanged, since it is set to 0x200F only after a full copy.
            objectBytes = new byte[datalen - PTPHeaderLength];
            buff.get(objectBytes, 0, objectBytes.length);
            responseCode = 0x200F;
        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

	public byte[] getObjectBytes() {
		return objectBytes;
	}


}
