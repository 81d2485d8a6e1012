/*
 * Writes two PTP device property descriptions back to back into one buffer, then reads them with
 * DevicePropDesc and SonyCameraDevicePropDesc in turn, checking that each reader takes exactly its
 * own entry from the shared position.
 */
package com.kp.core;

import static org.junit.Assert.assertEquals;

import com.kp.core.model.DevicePropDesc;
import com.kp.core.model.SonyCameraDevicePropDesc;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The PTP device property dataset, from bytes laid out as ISO 15740 gives them. */
public class PtpDatasetTest {

    private final ByteBuffer bb = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Flips the buffer so reading starts at byte 0 and stops where writing stopped; call it once,
     * after all writes.
     */
    private ByteBuffer done() {
        bb.flip();
        return bb;
    }

    @Test
    public void devicePropDescReadsValuesAndSkipsItsForm() {
        // Enumeration form over UINT16 values, then a second entry Sony-style with its flag byte.
        bb.putShort((short) 0x5007).putShort((short) 4).put((byte) 1).putShort((short) 280).putShort((short) 560)
                .put((byte) 2).putShort((short) 2).putShort((short) 280).putShort((short) 560);
        bb.putShort((short) 0xD215).putShort((short) 6).put((byte) 0).put((byte) 1).putInt(0).putInt(0x8001).put((byte) 0);
        ByteBuffer buffer = done();
        DevicePropDesc desc = new DevicePropDesc(buffer, buffer.remaining());
        assertEquals(0x5007, desc.code);
        assertEquals(4, desc.datatype);
        assertEquals(560, desc.currentValue);
        SonyCameraDevicePropDesc sony = new SonyCameraDevicePropDesc(buffer, buffer.remaining(), 0);
        assertEquals(0xD215, sony.code);
        assertEquals(0x8001, sony.currentValue);
        // The first entry is 16 bytes, including its two enumerated values, and the second is 15,
        // so nothing left means both readers consumed their entries in full.
        assertEquals(0, buffer.remaining());
    }
}
