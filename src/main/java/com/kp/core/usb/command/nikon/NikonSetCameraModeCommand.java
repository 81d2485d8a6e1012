/*
 * Nikon vendor operation 0x90C2 over USB. The request carries one parameter, and the first two
 * bytes of the data phase become result.
 */
package com.kp.core.usb.command.nikon;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class NikonSetCameraModeCommand extends PtpCommand {

	private short result;

	public short getResult() {
		return result;
	}

	public NikonSetCameraModeCommand(Camera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer buff) {
		// Sends one parameter with value 0; result stays 0 until data is decoded.
		encodeCommand(buff, 0x90C2, 0);
	}

	@Override
	protected void decodeData(ByteBuffer buff, int datalen) {
		// Signed read: a value above 0x7FFF comes back negative.
		result = buff.getShort();
	}
}
