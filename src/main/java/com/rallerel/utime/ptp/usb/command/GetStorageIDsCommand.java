/*
 * Lists the camera's storage IDs with PTP operation 0x1004, keeps the parsed uint32 array for
 * getStorageIds and logs it when non-empty.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.PacketUtil;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class GetStorageIDsCommand extends UsbCommand {

	private int[] storageIds;

	public GetStorageIDsCommand(UsbCamera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		super.encodeCommand(b, 0x1004);
	}

	@Override
	protected void decodeData(ByteBuffer b, int length) {
		storageIds = PacketUtil.readU32Array(b);
		// Empty or null results are kept but not logged.
		if (storageIds != null && storageIds.length >= 1) {
			MainLog.getInstance().save(new MainLog.LogMap("GetStorageIDsCommand storageIds", Arrays.toString(storageIds)));
		}
	}

	public int[] getStorageIds() {
		// Null until a data phase has been decoded.
		return storageIds;
	}
}
