/*
 * Reads the dataset of one object with PTP operation 0x1008 and parses it into a PhotoObjectInfo
 * tagged with the requested handle; reset clears the result.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class GetObjectInfoCommand extends UsbCommand {

	private final int objectHandler;
	private PhotoObjectInfo objectInfo;

	public GetObjectInfoCommand(UsbCamera camera, int objectHandler) {
		super(camera);
		this.objectHandler = objectHandler;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x1008, objectHandler);
	}

	@Override
	protected void decodeData(ByteBuffer b, int length) {
		// With nothing left in the buffer no info is built, so getObjectInfo stays null, as after
		// reset.
		if (b.remaining() > 0) {
			objectInfo = new PhotoObjectInfo(b);
			// Records which handle this info was requested for.
			objectInfo.objectHandler = objectHandler;
		}
	}

	@Override
	public void reset() {
		super.reset();
		objectInfo = null;
	}

	public PhotoObjectInfo getObjectInfo() {
		return objectInfo;
	}

	@Override
	public String toString() {
		return "GetObjectInfoCommand" + "{" + "objectHandler=" + objectHandler + '}';
	}
}
