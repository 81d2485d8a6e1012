/*
 * Builds the PTP CloseSession request, operation 0x1003 with no parameters, through the inherited
 * UsbCommand encoder.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class CloseSessionCommand extends UsbCommand {

	public CloseSessionCommand(UsbCamera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x1003);
	}

}
