/*
 * Sends Sony operation 0x9281 with parameter 4; it has no data block and decodes no reply.
 */
package com.rallerel.utime.ptp.usb.command.sony;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class SonyOpenSessionCommand2 extends UsbCommand {

    public SonyOpenSessionCommand2(UsbCamera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        encodeCommand(commandBuffer, 0x9281, 0x00000004);
    }
}
