/*
 * Sends operation 0x9115 with the single parameter 1 through the base encodeCommand and adds no
 * decoding of its own.
 */
package com.kp.core.usb.command.canon;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class EosSetEventModeCommand extends PtpCommand {

	public EosSetEventModeCommand(Camera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer buff) {
		encodeCommand(buff, 0x9115, 1);
	}
}
