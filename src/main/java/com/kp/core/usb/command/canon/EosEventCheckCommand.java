/*
 * Sends operation 0x9116 without parameters and keeps the returned payload, minus its 12-byte
 * header, in array, with the payload size in length.
 */
package com.kp.core.usb.command.canon;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class EosEventCheckCommand extends PtpCommand {

    private byte[] array;
    private int length;

    public EosEventCheckCommand(Camera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer buff) {
        encodeCommand(buff, 0x9116);
    }

    @Override
    protected void decodeData(ByteBuffer buff, int datalen) {
        // Reads buff's backing array from index 0 and clamps datalen to between zero and the array
        // size. For example, datalen 40 gives length 28 and copies bytes 12 to 39 into
        // array[0..27], while array's last 12 bytes stay zero, so read getLength() bytes rather
        // than array.length.
        byte[] buffer = buff.array();
        int PTPHeaderLength = 12;
        int total = Math.max(0, Math.min(datalen, buffer.length));
        array = new byte[total];
        length = Math.max(0, total - PTPHeaderLength);
        if (length > 0) {
            System.arraycopy(buffer, PTPHeaderLength, array, 0, length);
        }
    }

	public byte[] getArray() {
		return array;
	}

	public int getLength() {
		return length;
	}
}
