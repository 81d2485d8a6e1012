package com.kp.core.model;

import java.nio.ByteBuffer;

/**
 * One entry of Sony's extended device property list (0x9209), read from the buffer's position and
 * leaving it at the next entry. Decode mode 0 reads Sony's extra flag byte after GetSet, mode 1
 * reads the standard layout; the caller switches modes when its count does not match.
 */
public class SonyCameraDevicePropDesc extends DevicePropDesc {

    public SonyCameraDevicePropDesc(ByteBuffer bb, int length, int decodeMode) {
        super(bb, decodeMode == 0);
    }
}
