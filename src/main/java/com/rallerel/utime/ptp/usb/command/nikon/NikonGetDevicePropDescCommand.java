/*
 * Requests the description of one device property using operation code 0x1014 with the property
 * code as its only parameter. It hands the reply to DevicePropDesc for parsing and keeps the
 * result for the caller.
 */
package com.rallerel.utime.ptp.usb.command.nikon;

import com.rallerel.utime.ptp.model.DevicePropDesc;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class NikonGetDevicePropDescCommand extends UsbCommand {

    /**
     * Fixed at construction. It is sent as the command parameter and shown by toString, so one
     * instance describes exactly one property.
     */
    private final int property;
    private DevicePropDesc devicePropDesc;

    public NikonGetDevicePropDescCommand(UsbCamera camera, int property) {
        super(camera);
        this.property = property;
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        encodeCommand(commandBuffer, 0x1014, property);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // Parsing is delegated entirely to DevicePropDesc, given the buffer and full reply length.
        // getDevicePropDesc returns null until this runs.
        devicePropDesc = new DevicePropDesc(buffer, length);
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
