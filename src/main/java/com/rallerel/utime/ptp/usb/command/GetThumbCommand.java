/*
 * Fetches an object's thumbnail with PTP operation 0x100a and copies the data-phase payload into a
 * byte array. On any failure the array is set back to null.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class GetThumbCommand extends UsbCommand {

	private final int objectHandler;
	private byte[]    objectBytes;

	public GetThumbCommand(UsbCamera camera, int objectHandler) {
		super(camera);
		this.objectHandler = objectHandler;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x100a, objectHandler);
	}

	public byte[] getObjectBytes() {
		return objectBytes;
	}

	@Override
	protected void decodeData(ByteBuffer b, int length) {
		// 跳过12个字节
		int objectLen = length - 12;
		// length includes the 12-byte header, so a length of 524 copies 512 bytes; a length under
		// 12 throws on allocation and is caught.
		try {
			objectBytes = new byte[objectLen];
			b.get(objectBytes, 0, objectLen);
		} catch (RuntimeException e) {
			e.printStackTrace();
			objectBytes = null;
		} catch (OutOfMemoryError e) {
			// 内存填满
			objectBytes = null;
			System.gc();
		}
	}

	@Override
	public String toString() {
		return "GetThumbCommand" + "{" + "objectHandler=" + objectHandler + '}';
	}
}
