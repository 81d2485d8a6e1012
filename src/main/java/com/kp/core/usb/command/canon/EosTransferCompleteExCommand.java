/*
 * Sends operation 0x91F0 with the object id fixed at construction as its only parameter, so each
 * object id needs its own instance.
 */
package com.kp.core.usb.command.canon;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class EosTransferCompleteExCommand extends PtpCommand {

	private int oid;

	public EosTransferCompleteExCommand(Camera camera, int oid) {
		super(camera);
		this.oid = oid;
	}

	@Override
	public void encodeCommand(ByteBuffer buff) {
		encodeCommand(buff, 0x91F0, oid);
	}

}
