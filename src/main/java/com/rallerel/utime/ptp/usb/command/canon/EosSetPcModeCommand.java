/*
 * Builds a Canon command with operation code 0x9114 and a single parameter of 1; it sends no data
 * and decodes no reply.
 */
package com.rallerel.utime.ptp.usb.command.canon;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class EosSetPcModeCommand extends UsbCommand {

    public EosSetPcModeCommand(UsbCamera usbCamera) {
        super(usbCamera);
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        encodeCommand(commandBuffer, 0x9114, 0x01);
    }
}
