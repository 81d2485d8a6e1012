/*
 * Counts objects on a storage, filtered by format, with PTP operation 0x1006.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class GetObjectNumberCommand extends UsbCommand {

	private final int storageId;
	private final int objectFormat;
	private int objectsNumber = 0;

	public GetObjectNumberCommand(UsbCamera camera, int storageId, int objectFormat) {
		super(camera);
		this.storageId = storageId;
		this.objectFormat = objectFormat;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x1006, storageId, objectFormat, 0x0);
	}

	/**
	 * The count comes in the response, not in a data phase, so the first int there is read; with
	 * no bytes left the count stays 0.
	 */
	@Override
	protected void decodeResponse(ByteBuffer b, int length) {
		if (b.remaining() > 0) {
			objectsNumber = b.getInt();
		}
	}

	public int getObjectsNumber() {
		return objectsNumber;
	}
}
