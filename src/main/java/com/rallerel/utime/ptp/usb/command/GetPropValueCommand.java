/*
 * Sends PTP operation 0x1015 for a property code and only hex-dumps the returned data.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.PacketUtil;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class GetPropValueCommand extends UsbCommand {

	private int pdc;

	protected GetPropValueCommand(UsbCamera camera, int pdc) {
		super(camera);
		this.pdc = pdc;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x1015, pdc);
	}

	@Override
	protected void decodeData(ByteBuffer b, int length) {
		if (b.remaining() > 0) {
			// Dumps from index 0 of the backing array; the length is clamped to 16..512, so 4
			// remaining bytes dump 16 and 1000 dump 512.
			PacketUtil.logHexdump("GetPropValueCommand", b.array(), 0, Math.min(Math.max(b.remaining(), 0x10), 0x200));
		}
	}
}
