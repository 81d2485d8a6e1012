/*
 * Fetches an object's contents with PTP operation 0x1009 and copies the data-phase payload into a
 * byte array; reset clears it between uses.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class GetObjectCommand extends UsbCommand {

	private final int objectHandler;
	private byte[]    objectBytes;

	public GetObjectCommand(UsbCamera camera, int objectHandler) {
		super(camera);
		this.objectHandler = objectHandler;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x1009, objectHandler);
	}

	@Override
	public void reset() {
		super.reset();
		objectBytes = null;
	}

	@Override
	protected void decodeData(ByteBuffer b, int length) {
		// 跳过12个字节
		int objectLen = length - 12;
		// length includes the 12-byte header, so a length of 1036 copies 1024 bytes; any failure
		// is caught here and leaves responseCode as it was.
		try {
			objectBytes = new byte[objectLen];
			b.get(objectBytes, 0, objectLen);
			responseCode = 0x200f;
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// 内存填满
			System.gc();
		}
	}

	public byte[] getObjectBytes() {
		return objectBytes;
	}

	@Override
	public String toString() {
		return "GetObjectCommand" + "{" + "objectHandler=" + objectHandler + '}';
	}
}
