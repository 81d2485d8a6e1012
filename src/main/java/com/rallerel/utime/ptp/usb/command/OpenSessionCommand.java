/*
 * Opens a PTP session with operation 0x1002, passing the session ID as its single parameter.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class OpenSessionCommand extends UsbCommand {

	public OpenSessionCommand(UsbCamera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		//sessionID = 1
		encodeCommand(b, 0x1002, 0x1);
	}
}
