/*
 * Sends operation 0x9435 with parameter 1 and stores the first 16-bit value of the returned data
 * in result.
 */
package com.kp.core.usb.command.nikon;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class NikonChangeAppModeCommand extends PtpCommand {

	private short result;

	public short getResult() {
		return result;
	}

	public NikonChangeAppModeCommand(Camera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer buff) {
		encodeCommand(buff, 0x9435, 1);
	}

	@Override
	protected void decodeData(ByteBuffer buff, int datalen) {
		// Reads from buff's current position and ignores datalen, so fewer than two remaining
		// bytes throws BufferUnderflowException.
		result = buff.getShort();
	}
}
