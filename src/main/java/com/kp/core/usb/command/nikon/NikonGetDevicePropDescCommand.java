/*
 * Asks for the description of one device property with operation 0x1014 and parses the returned
 * data into a DevicePropDesc.
 */
package com.kp.core.usb.command.nikon;

import com.kp.core.Camera;
import com.kp.core.model.DevicePropDesc;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class NikonGetDevicePropDescCommand extends PtpCommand {

    private final int property;
    private DevicePropDesc devicePropDesc;

    public NikonGetDevicePropDescCommand(Camera camera, int property) {
        super(camera);
        this.property = property;
    }

    @Override
    public void encodeCommand(ByteBuffer buff) {
        encodeCommand(buff, 0x1014, property);
    }

    @Override
    protected void decodeData(ByteBuffer buff, int datalen) {
        // Any parsing exception is printed and swallowed, so on a fresh instance
        // getDevicePropDesc() returns null when parsing fails and callers must check for null.
        try {
            devicePropDesc = new DevicePropDesc(buff, datalen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public DevicePropDesc getDevicePropDesc() {
		return devicePropDesc;
	}

	@Override
	public String toString() {
		return "NikonGetDevicePropDescCommand{" +
				"property=" + property +
				'}';
	}
}
