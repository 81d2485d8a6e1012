package com.kp.core;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Helpers for little-endian PTP packets (ISO 15740).
 */
public class PacketUtil {

    /**
     * Moves the position n bytes on; n <= 0 skips nothing.
     */
    public static void skip(ByteBuffer buffer, int n) {
        if (n > 0) {
            buffer.position(buffer.position() + n);
        }
    }

    /**
     * A PTP array of UINT32: a UINT32 count, then the elements.
     */
    public static int[] readU32Array(ByteBuffer buffer) {
        int[] array = new int[buffer.getInt()];
        for (int i = 0; i < array.length; i++) {
            array[i] = buffer.getInt();
        }
        return array;
    }

    /**
     * A PTP array of UINT16: a UINT32 count, then the elements, read unsigned.
     */
    public static int[] readU16Array(ByteBuffer buffer) {
        int[] array = new int[buffer.getInt()];
        for (int i = 0; i < array.length; i++) {
            array[i] = buffer.getShort() & 0xffff;
        }
        return array;
    }

    /**
     * A PTP string: a UINT8 count of UTF-16LE characters that includes the closing null; 0 is the
     * empty string.
     */
    public static String readString(ByteBuffer buffer) {
        int count = buffer.get() & 0xff;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            char c = (char) buffer.getShort();
            if (c != 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void logHexdump(String tag, byte[] bytes, int length) {
        logHexdump(tag, bytes, 0, length);
    }

    public static void logHexdump(String tag, byte[] bytes, int offset, int length) {
        Log.d(tag, hexDumpToString(bytes, offset, length));
    }

    /**
     * Sixteen bytes a line, each line led by its offset; stops at the end of the array.
     */
    public static String hexDumpToString(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        int end = Math.min(bytes.length, offset + length);
        for (int i = offset; i < end; i++) {
            if ((i - offset) % 16 == 0) {
                sb.append(String.format("%s%04x:", i == offset ? "" : "\n", i - offset));
            }
            sb.append(String.format(" %02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
