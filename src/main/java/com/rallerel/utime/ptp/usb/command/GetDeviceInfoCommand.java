/*
 * Requests the camera's device information with PTP operation 0x1001 and parses the returned data
 * phase into a DeviceInfo, which getDeviceInfo returns once decodeData has run.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.model.DeviceInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class GetDeviceInfoCommand extends UsbCommand {

	private DeviceInfo deviceInfo;

	public GetDeviceInfoCommand(UsbCamera camera) {
		super(camera);
		hasDataToRecv = false;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		encodeCommand(b, 0x1001);
	}

	@Override
	public void reset() {
		MainLog.getInstance().save(new MainLog.LogMap("PTP", "GetDeviceInfoCommand reset"));
		super.reset();
		deviceInfo = null;
		// Set again after super.reset() so the flag is false after a reset, whatever the base
		// reset leaves in it, matching the constructor.
		hasDataToRecv = false;
	}

	@Override
	protected void decodeData(ByteBuffer b, int length) {
		deviceInfo = new DeviceInfo(b);
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
}
