/*
 * Asks a Nikon camera with operation code 0x90CA for a list of property codes and turns the reply
 * into a list of Integers. The list stays null until decodeData has run for a reply.
 */
package com.rallerel.utime.ptp.usb.command.nikon;

import com.rallerel.utime.ptp.PacketUtil;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class NikonGetDevicePropCodesCommand extends UsbCommand {

    private List<Integer> propCodes;

    public NikonGetDevicePropCodesCommand(UsbCamera usbCamera) {
        super(usbCamera);
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        encodeCommand(commandBuffer, 0x90CA);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // The int array from PacketUtil.readU16Array, read from the buffer as positioned by the
        // caller, is boxed one value per element. An empty array gives an empty list, not null.
        propCodes = Arrays.stream(PacketUtil.readU16Array(buffer))
                .boxed()
                .collect(Collectors.toList());
    }

    public List<Integer> getPropCodes() {
        return propCodes;
    }
}
