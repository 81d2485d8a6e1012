/*
 * Plain holder of one storage's details, returned by the native PtpIpHelper.getStorageInfo for a
 * storage ID.
 */
package com.renrelia.ptpip;

public class StorageInfoDataSet {
    public short mStorageType;
    public short mFileSystemType;
    public short mAccessCapability;
    public long mMaxCapacity;
    public long mFreeSpaceInBytes;
    public int mFreeSpaceInImages;
    public String mStorageDescription;
    public String mVolumeLabel;
}
