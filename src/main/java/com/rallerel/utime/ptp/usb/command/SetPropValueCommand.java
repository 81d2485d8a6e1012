/*
 * Package-private command for setting a property, whose encodeCommand writes nothing into the
 * buffer.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

class SetPropValueCommand extends UsbCommand {

	protected SetPropValueCommand(UsbCamera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer b) {

	}
}
