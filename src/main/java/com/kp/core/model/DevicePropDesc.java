package com.kp.core.model;

import com.kp.core.PacketUtil;

import java.nio.ByteBuffer;

/**
 * The PTP DevicePropDesc dataset (ISO 15740, 5.5.3). Integer values are kept in an int (wider ones
 * are cut to their low 32 bits); arrays and strings are read past and leave 0.
 */
public class DevicePropDesc {
    public int code;
    public int datatype;
    public int currentValue;

    public DevicePropDesc(ByteBuffer bb, int length) {
        this(bb, false);
    }

    /**
     * @param vendorFlag a vendor byte stands after GetSet (Sony's extended property list)
     */
    protected DevicePropDesc(ByteBuffer bb, boolean vendorFlag) {
        code = bb.getShort() & 0xffff;
        datatype = bb.getShort() & 0xffff;
        // GetSet, then the factory default value, are stepped over.
        bb.get();
        if (vendorFlag) {
            bb.get();
        }
        readValue(bb, datatype);
        currentValue = readValue(bb, datatype);
        int formFlag = bb.get() & 0xff;
        if (formFlag == 1) {
            // Range: minimum, maximum, step.
            for (int i = 0; i < 3; i++) {
                readValue(bb, datatype);
            }
        } else if (formFlag == 2) {
            // Enumeration: a UINT16 count, then the values.
            int count = bb.getShort() & 0xffff;
            for (int i = 0; i < count; i++) {
                readValue(bb, datatype);
            }
        }
    }

    /**
     * Size in bytes of one value of a PTP integer type (0x0001 INT8 to 0x000A UINT128).
     */
    public static int sizeOf(int datatype) {
        switch (datatype & 0x0fff) {
            case 1:
            case 2:
                return 1;
            case 3:
            case 4:
                return 2;
            case 5:
            case 6:
                return 4;
            case 7:
            case 8:
                return 8;
            case 9:
            case 10:
                return 16;
            default:
                throw new IllegalArgumentException("PTP datatype 0x" + Integer.toHexString(datatype));
        }
    }

    private static int readValue(ByteBuffer bb, int datatype) {
        if (datatype == 0xffff) {
            PacketUtil.readString(bb);
            return 0;
        }
        if ((datatype & 0x4000) != 0) {
            PacketUtil.skip(bb, bb.getInt() * sizeOf(datatype));
            return 0;
        }
        switch (sizeOf(datatype)) {
            case 1:
                return datatype == 1 ? bb.get() : bb.get() & 0xff;
            case 2:
                return datatype == 3 ? bb.getShort() : bb.getShort() & 0xffff;
            case 4:
                return bb.getInt();
            case 8:
                return (int) bb.getLong();
            default:
                int low = bb.getInt();
                PacketUtil.skip(bb, 12);
                return low;
        }
    }
}
