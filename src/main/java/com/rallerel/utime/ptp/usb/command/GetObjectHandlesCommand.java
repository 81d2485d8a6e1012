/*
 * Lists object handles with PTP operation 0x1007, filtered by the storage ID and object format
 * given at construction, and parses the returned uint32 array; getObjectHandles never returns
 * null.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.PacketUtil;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class GetObjectHandlesCommand extends UsbCommand {

	private final int storageId;     // 存储器
	private final int objectFormat;  // 格式
	private int[]     objectHandles; // 句柄

	public GetObjectHandlesCommand(UsbCamera camera, int storageId, int objectFormat) {
		super(camera);
		this.storageId = storageId;
		this.objectFormat = objectFormat;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		// The third parameter is always sent as zero.
		super.encodeCommand(b, 0x1007, storageId, objectFormat, 0x0);
	}

	@Override
	protected void decodeData(ByteBuffer b, int length) {
		objectHandles = PacketUtil.readU32Array(b);
	}

	public int[] getObjectHandles() {
		// Before any data is decoded, or if readU32Array yields null, callers get an empty array.
		if (objectHandles == null) {
			return new int[0];
		}
		return objectHandles;
	}

	@Override
	public String toString() {
		return "GetObjectHandlesCommand" + "{" + "storageId=" + storageId + ", objectFormat=" + objectFormat + '}';
	}
}
