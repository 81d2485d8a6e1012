/*
 * Plain holder of one device's description, returned by the native PtpIpHelper.getDeviceInfoSet;
 * its fields are public and mutable, and callers read them directly with no null checks.
 */
package com.renrelia.ptpip;

public class DeviceInfoDataSet {
    public short mStandardVersion;
    public int mVendorExtensionId;
    public short mVendorExtensionVersion;
    public String mVendorExtensionDesc;
    public short mFunctionalMode;
    public short[] mOperationsSupported;
    public short[] mEventsSupported;
    public short[] mDevicePropertiesSupported;
    public short[] mCaptureFormats;
    public short[] mImageFormats;
    public String mManufacturer;
    public String mModel;
    public String mDeviceVersion;
    public String mSerialNumber;
}
