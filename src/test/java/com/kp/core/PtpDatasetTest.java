package com.kp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.kp.core.model.DeviceInfo;
import com.kp.core.model.DevicePropDesc;
import com.kp.core.model.ObjectInfo;
import com.kp.core.model.SonyCameraDevicePropDesc;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;

/** The PTP datasets and packet helpers, from bytes laid out as ISO 15740 gives them. */
public class PtpDatasetTest {

    private final ByteBuffer bb = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

    private void string(String s) {
        if (s.isEmpty()) {
            bb.put((byte) 0);
            return;
        }
        bb.put((byte) (s.length() + 1));
        for (char c : s.toCharArray()) {
            bb.putShort((short) c);
        }
        bb.putShort((short) 0);
    }

    private void u16Array(int... values) {
        bb.putInt(values.length);
        for (int v : values) {
            bb.putShort((short) v);
        }
    }

    private ByteBuffer done() {
        bb.flip();
        return bb;
    }

    @Test
    public void deviceInfoDecodesEveryField() {
        bb.putShort((short) 100).putInt(0x0B).putShort((short) 100);
        string("microsoft.com: 1.0");
        bb.putShort((short) 0);
        u16Array(0x1001, 0x1002, 0x9209);
        u16Array(0x4002, 0xC201);
        u16Array(0x5001);
        u16Array();
        u16Array(0x3801, 0x3000);
        string("Sony");
        string("ILCE-7M3");
        string("1.00");
        string("0123456789");
        DeviceInfo info = new DeviceInfo(done());
        assertEquals(0x0B, info.mVendorExtensionId);
        assertEquals("microsoft.com: 1.0", info.mVendorExtensionDesc);
        assertArrayEquals(new int[]{0x1001, 0x1002, 0x9209}, info.mOperationsSupported);
        assertArrayEquals("unsigned codes stay positive", new int[]{0x4002, 0xC201}, info.mEventsSupported);
        assertArrayEquals(new int[0], info.mCaptureFormats);
        assertArrayEquals(new int[]{0x3801, 0x3000}, info.mImageFormats);
        assertEquals("Sony", info.mManufacturer);
        assertEquals("ILCE-7M3", info.mModel);
        assertEquals("1.00", info.mDeviceVersion);
        assertEquals("0123456789", info.mSerialNumber);
        assertEquals(0, bb.remaining());
    }

    @Test
    public void objectInfoDecodesSizesNamesAndCaptureTime() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            bb.putInt(0x00010001).putShort((short) 0x3801).putShort((short) 0).putInt(0x70000000)
                    .putShort((short) 0x3808).putInt(5000).putInt(160).putInt(120).putInt(6000).putInt(4000)
                    .putInt(24).putInt(0).putShort((short) 0).putInt(0).putInt(0);
            string("DSC_0001.JPG");
            string("20240102T030405.0");
            string("");
            string("");
            ObjectInfo info = new ObjectInfo(done());
            assertEquals(0x00010001, info.mStorageID);
            assertEquals(14337, info.mObjectFormatCode);
            assertEquals(0x70000000, info.mObjectCompressedSize);
            assertEquals(5000, info.mThumbCompressedSize);
            assertEquals(160, info.mThumbPixWidth);
            assertEquals("DSC_0001.JPG", info.mFilename);
            assertEquals(1704164645000L, info.captureTime);
            assertEquals("", info.mKeywords);
        } finally {
            TimeZone.setDefault(zone);
        }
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
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void packetHelpers() {
        bb.putInt(2).putInt(7).putInt(-1).putShort((short) 9);
        ByteBuffer buffer = done();
        assertArrayEquals(new int[]{7, -1}, PacketUtil.readU32Array(buffer));
        int position = buffer.position();
        PacketUtil.skip(buffer, -4);
        assertEquals("a short record's negative rest skips nothing", position, buffer.position());
        PacketUtil.skip(buffer, 2);
        assertEquals(0, buffer.remaining());
    }
}
