/*
 * Sends any PTP operation code with zero to three parameters; the constructor used fixes the
 * parameter count, and encodeCommand writes exactly that many.
 */
package com.rallerel.utime.ptp.usb.command;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class SimpleCommand extends UsbCommand {//zh: 简单命令

	private final int operation;    //zh: 操作

	/**
	 * Count of parameters, 0 through 3; the constructor taking only the operation leaves it at 0.
	 */
	private int numParams;
	private int param1;
	private int param2;
	private int param3;


	public SimpleCommand(UsbCamera camera, int operation) {
		super(camera);
		this.operation = operation;
	}

	public SimpleCommand(UsbCamera camera, int operation, int p0) {
		super(camera);
		this.operation = operation;
		this.param1 = p0;
		numParams = 1;
	}

	public SimpleCommand(UsbCamera camera, int operation, int p0, int p1) {
		super(camera);
		this.operation = operation;
		this.param1 = p0;
		this.param2 = p1;
		numParams = 2;
	}

	public SimpleCommand(UsbCamera camera, int operation, int p0, int p1, int p2) {
		super(camera);
		this.operation = operation;
		this.param1 = p0;
		this.param2 = p1;
		this.param3 = p2;
		numParams = 3;
	}

	@Override
	public void encodeCommand(ByteBuffer b) {
		// Picks the encodeCommand overload by count, so the two-parameter constructor sends
		// operation, p0 and p1; any other count sends the bare operation.
		if (numParams == 3) {
			encodeCommand(b, operation, param1, param2, param3);
		} else if (numParams == 2) {
			encodeCommand(b, operation, param1, param2);
		} else if (numParams == 1) {
			encodeCommand(b, operation, param1);
		} else {
			encodeCommand(b, operation);
		}
	}

	@Override
	public String toString() {
		// param3 is not included in this text.
		return "SimpleCommand" + "{" + "operation=" + operation + ", numParams=" + numParams + ", p0=" + param1 + ", p1=" + param2 + '}';
	}
}
