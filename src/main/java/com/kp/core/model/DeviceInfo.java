package com.kp.core.model;

import com.kp.core.PacketUtil;

import java.nio.ByteBuffer;

/**
 * The PTP DeviceInfo dataset (ISO 15740, 5.5.1), decoded from a little-endian buffer positioned at
 * its start.
 */
public class DeviceInfo {
    public int[] mOperationsSupported;
    public int[] mEventsSupported;
    public int[] mDevicePropertiesSupported;
    public int[] mImageFormats;
    public String mManufacturer;
    public String mModel;
    public String mDeviceVersion;
    public String mSerialNumber;

    public DeviceInfo(ByteBuffer bb) {
        // StandardVersion, VendorExtensionID, VendorExtensionVersion, VendorExtensionDesc and
        // FunctionalMode are stepped over.
        PacketUtil.skip(bb, 8);
        PacketUtil.readString(bb);
        PacketUtil.skip(bb, 2);
        mOperationsSupported = PacketUtil.readU16Array(bb);
        mEventsSupported = PacketUtil.readU16Array(bb);
        mDevicePropertiesSupported = PacketUtil.readU16Array(bb);
        // CaptureFormats
        PacketUtil.readU16Array(bb);
        mImageFormats = PacketUtil.readU16Array(bb);
        mManufacturer = PacketUtil.readString(bb);
        mModel = PacketUtil.readString(bb);
        mDeviceVersion = PacketUtil.readString(bb);
        mSerialNumber = PacketUtil.readString(bb);
    }
}
