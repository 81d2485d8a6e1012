/*
 * Builds the PTP DeleteObject request, operation 0x100b, whose single parameter is the object
 * handle given at construction; no response data is decoded here.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class DeleteObjectCommand extends UsbCommand {

	private int objectHandler;

	public DeleteObjectCommand(UsbCamera camera, int objectHandler) {
		super(camera);
		this.objectHandler = objectHandler;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x100b, objectHandler);
	}
}
