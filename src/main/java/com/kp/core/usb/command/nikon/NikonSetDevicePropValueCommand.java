package com.kp.core.usb.command.nikon;

import com.kp.core.Camera;
import com.kp.core.model.DevicePropDesc;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * PTP SetDevicePropValue (0x1016): the property code as parameter, and a data phase holding the
 * value in the size of its PTP datatype.
 */
public class NikonSetDevicePropValueCommand extends PtpCommand {

    private final int property;
    private final int value;
    private final int datatype;

    public NikonSetDevicePropValueCommand(Camera camera, int property, int value, int datatype) {
        super(camera);
        this.property = property;
        this.value = value;
        this.datatype = datatype;
        this.hasDataToSend = true;
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x1016, property);
    }

    @Override
    public void encodeData(ByteBuffer buffer) {
        int size = DevicePropDesc.sizeOf(datatype);
        buffer.putInt(12 + size);
        buffer.putShort((short) 0x2);
        buffer.putShort((short) 0x1016);
        buffer.putInt(camera.getTransactionId());
        for (int i = 0; i < size; i++) {
            // Little-endian; values wider than an int carry their sign into the upper bytes.
            buffer.put((byte) (i < 4 ? value >> (8 * i) : value >> 31));
        }
    }

    @Override
    public String toString() {
        return "NikonSetDevicePropValueCommand{property=" + property + ", value=" + value + '}';
    }
}
