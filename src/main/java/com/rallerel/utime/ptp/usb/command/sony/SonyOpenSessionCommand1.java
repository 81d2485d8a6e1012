/*
 * Sends Sony operation 0x9280 with parameter 4 and attaches a fixed 30-byte data block.
 */
package com.rallerel.utime.ptp.usb.command.sony;

import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;

import java.nio.ByteBuffer;

public class SonyOpenSessionCommand1 extends UsbCommand {

    public SonyOpenSessionCommand1(UsbCamera camera) {
        super(camera);
        // Marks this command as having an outgoing data block, which encodeData supplies.
        hasDataToSend = true;
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        encodeCommand(commandBuffer, 0x9280, 0x00000004);
    }

    @Override
    public void encodeData(ByteBuffer buffer) {
        // 30 bytes is the 12-byte header (4 length, 2 type, 2 code, 4 transaction id) plus four
        // 4-byte ints and one 2-byte short.
        buffer.putInt(30); // length

        buffer.putShort((short) 2);
        buffer.putShort((short) 0x9280);

        // Reads the current transaction id without advancing it, unlike nextTransactionId. The
        // data block therefore carries whatever id is current when it is encoded.
        buffer.putInt(usbCamera.getUsbConnection().getTransactionId());
        buffer.putInt(0x00000002);

        buffer.putInt(0x00000002);
        buffer.putInt(0x00000000);
        buffer.putInt(0x00000000);

        buffer.putShort((short) 0x0101);
    }
}
