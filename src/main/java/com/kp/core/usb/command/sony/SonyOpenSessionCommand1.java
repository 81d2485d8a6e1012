/*
 * Encodes Sony operation 0x9280 and, since the constructor sets hasDataToSend, a fixed data block
 * that carries the current transaction id.
 */
package com.kp.core.usb.command.sony;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class SonyOpenSessionCommand1 extends PtpCommand {
	
	public SonyOpenSessionCommand1(Camera camera) {
		super(camera);
		this.hasDataToSend = true;
	}

	@Override
	public void encodeCommand(ByteBuffer buffer) {
		super.encodeCommand(buffer, 0x9280, 4);
	}

	@Override
	public void encodeData(ByteBuffer buffer) {
		// 30 matches the bytes this method writes: 4 for this int, 4 for two shorts, 20 for five
		// more ints, and 2 for the closing short.
		buffer.putInt(30);
		buffer.putShort((short) 0x2);
		buffer.putShort((short) 0x9280);
		buffer.putInt(camera.getTransactionId());
		buffer.putInt(0x2);
		buffer.putInt(0x2);
		buffer.putInt(0x0);
		buffer.putInt(0x0);
		buffer.putShort((short)0x101);
	}
}
