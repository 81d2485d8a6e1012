/*
 * Encodes Sony operation 0x9281 with the base encoder; unlike SonyOpenSessionCommand1, it leaves
 * hasDataToSend unset.
 */
package com.kp.core.usb.command.sony;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class SonyOpenSessionCommand2 extends PtpCommand {
	public SonyOpenSessionCommand2(Camera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer buffer) {
		super.encodeCommand(buffer, 0x9281, 4);
	}
}
