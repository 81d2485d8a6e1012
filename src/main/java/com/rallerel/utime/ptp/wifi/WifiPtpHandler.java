/*
 * Static wrappers over PtpIpHelper for a camera connection reached over IP. Each method takes the
 * handle returned by createHandle. Device, storage and object data sets are copied field by field
 * into the app's own model classes, with array fields passed through PacketUtil.copy. Some library
 * results are normalized: null storage id arrays become empty and negative object counts become
 * zero. Mode setters turn PtpIpJavaException into a boolean, whereas checkEvent lets it propagate.
 */
package com.rallerel.utime.ptp.wifi;

import com.renrelia.ptpip.DeviceInfoDataSet;
import com.renrelia.ptpip.ObjectInfoDataSet;
import com.renrelia.ptpip.PtpIpHelper;
import com.renrelia.ptpip.PtpIpJavaException;
import com.renrelia.ptpip.StorageInfoDataSet;
import com.rallerel.utime.ptp.CameraUtil;
import com.rallerel.utime.ptp.PacketUtil;
import com.rallerel.utime.ptp.model.DeviceInfo;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.ptp.model.StorageInfo;

public interface WifiPtpHandler {

    /**
     * The returned value identifies the connection in every later call.
     */
    static long createHandle() {
        return PtpIpHelper.createHandle();
    }

    /**
     * The library's int status is returned unchanged, so callers must interpret it.
     */
    static int connect(long handle, String ipAddress) {
        return PtpIpHelper.connect(handle, ipAddress);
    }

    static int closeConnect(long handle) {
        return PtpIpHelper.closeConnect(handle);
    }

    /**
     * Returns null when the library yields no data set. Scalar fields are assigned directly, while
     * the four supported-code arrays go through PacketUtil.copy.
     */
    static DeviceInfo getDeviceInfo(long handle) {
        DeviceInfoDataSet deviceInfoSet = PtpIpHelper.getDeviceInfoSet(handle);
        if (deviceInfoSet != null) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.mStandardVersion = deviceInfoSet.mStandardVersion;
            deviceInfo.mVendorExtensionId = deviceInfoSet.mVendorExtensionId;
            deviceInfo.mVendorExtensionVersion = deviceInfoSet.mVendorExtensionVersion;
            deviceInfo.mVendorExtensionDesc = deviceInfoSet.mVendorExtensionDesc;
            deviceInfo.mFunctionalMode = deviceInfoSet.mFunctionalMode;
            deviceInfo.mOperationsSupported = PacketUtil.copy(deviceInfoSet.mOperationsSupported);
            deviceInfo.mDevicePropertiesSupported = PacketUtil.copy(deviceInfoSet.mDevicePropertiesSupported);
            deviceInfo.mCaptureFormats = PacketUtil.copy(deviceInfoSet.mCaptureFormats);
            deviceInfo.mImageFormats = PacketUtil.copy(deviceInfoSet.mImageFormats);
            deviceInfo.mManufacturer = deviceInfoSet.mManufacturer;
            deviceInfo.mModel = deviceInfoSet.mModel;
            deviceInfo.mDeviceVersion = deviceInfoSet.mDeviceVersion;
            deviceInfo.mSerialNumber = deviceInfoSet.mSerialNumber;
            return deviceInfo;
        }
        return null;
    }

    static long openSession(long handle) {
        return PtpIpHelper.openSession(handle);
    }

    /**
     * Sends a heartbeat; lastBeatHeartRecvTime reports when the last reply arrived.
     */
    static void sendBeatHeart(long handle) {
        PtpIpHelper.SendBeatHeart(handle);
    }

    static long lastBeatHeartRecvTime(long handle) {
        return PtpIpHelper.LastBeatHeartRecvTime(handle);
    }

    /**
     * A null result becomes an empty array so callers can iterate without a null check.
     */
    static int[] getStorageIds(long handle) {
        int[] storageIds = PtpIpHelper.getStorageIDs(handle);
        return storageIds != null ? storageIds : new int[0];
    }

    /**
     * Returns null when the library yields no data set; otherwise every storage field is copied
     * across.
     */
    static StorageInfo getStorageInfo(long handle, int storageId) {
        StorageInfoDataSet storageInfoDataSet = PtpIpHelper.getStorageInfo(handle, storageId);
        if (storageInfoDataSet != null) {
            StorageInfo storageInfo = new StorageInfo();
            storageInfo.mStorageType = storageInfoDataSet.mStorageType;
            storageInfo.mFileSystemType = storageInfoDataSet.mFileSystemType;
            storageInfo.mAccessCapability = storageInfoDataSet.mAccessCapability;
            storageInfo.mMaxCapacity = storageInfoDataSet.mMaxCapacity;
            storageInfo.mFreeSpaceInBytes = storageInfoDataSet.mFreeSpaceInBytes;
            storageInfo.mFreeSpaceInImages = storageInfoDataSet.mFreeSpaceInImages;
            storageInfo.mStorageDescription = storageInfoDataSet.mStorageDescription;
            storageInfo.mVolumeLabel = storageInfoDataSet.mVolumeLabel;
            return storageInfo;
        }
        return null;
    }

    /**
     * A negative result, for example -1, is clamped to 0, so callers cannot tell a failure from an
     * empty storage.
     */
    static int getObjectsNum(long handle, int storageId, short formatCode, int parentHandle) {
        int objectsNum = PtpIpHelper.getObjectsNum(handle, storageId, formatCode, parentHandle);
        return objectsNum >= 0 ? objectsNum : 0;
    }

    /**
     * Unlike getStorageIds, the library result is returned without null substitution.
     */
    static int[] getObjectHandles(long handle, int storageId, short formatCode) {
        return PtpIpHelper.getObjectHandles(handle, storageId, formatCode);
    }

    /**
     * Returns null without a data set. captureTime is derived from the capture date string by
     * CameraUtil.parseCaptureDate, and objectHandler comes from the argument rather than from the
     * data set.
     */
    static PhotoObjectInfo getObjectInfo(long handle, int objectHandler) {
        ObjectInfoDataSet objectInfoDataSet = PtpIpHelper.getObjectInfo(handle, objectHandler);
        if (objectInfoDataSet != null) {
            PhotoObjectInfo objectInfo = new PhotoObjectInfo();
            objectInfo.mStorageID = objectInfoDataSet.mStorageID;
            objectInfo.mObjectFormatCode = objectInfoDataSet.mObjectFormatCode;
            objectInfo.mProtectionStatus = objectInfoDataSet.mProtectionStatus;
            objectInfo.mObjectCompressedSize = objectInfoDataSet.mObjectCompressedSize;
            objectInfo.mThumbFormat = objectInfoDataSet.mThumbFormat;
            objectInfo.mThumbCompressedSize = objectInfoDataSet.mThumbCompressedSize;
            objectInfo.mThumbPixWidth = objectInfoDataSet.mThumbPixWidth;
            objectInfo.mThumbPixHeight = objectInfoDataSet.mThumbPixHeight;
            objectInfo.mImagePixWidth = objectInfoDataSet.mImagePixWidth;
            objectInfo.mImagePixHeight = objectInfoDataSet.mImagePixHeight;
            objectInfo.mImageBitDepth = objectInfoDataSet.mImageBitDepth;
            objectInfo.mParentObject = objectInfoDataSet.mParentObject;
            objectInfo.mAssociationType = objectInfoDataSet.mAssociationType;
            objectInfo.mAssociationDesc = objectInfoDataSet.mAssociationDesc;
            objectInfo.mSequenceNumber = objectInfoDataSet.mSequenceNumber;
            objectInfo.mFilename = objectInfoDataSet.mFilename;
            objectInfo.mCaptureDate = objectInfoDataSet.mCaptureDate;
            objectInfo.mModificationDate = objectInfoDataSet.mModificationDate;
            objectInfo.mKeywords = objectInfoDataSet.mKeywords;
            objectInfo.captureTime = CameraUtil.parseCaptureDate(objectInfo.mCaptureDate);

            objectInfo.objectHandler = objectHandler;

            return objectInfo;
        }
        return null;
    }

    /**
     * Thumbnail bytes are passed through without conversion.
     */
    static byte[] getThumb(long handle, int objectHandle) {
        return PtpIpHelper.getThumb(handle, objectHandle);
    }

    static byte[] getObject(long handle, int objectHandle) {
        return PtpIpHelper.getObject(handle, objectHandle);
    }

    /**
     * Returns true when no PtpIpJavaException is thrown; other exception types still propagate.
     */
    static boolean setPcMode(long handle) {
        try {
            PtpIpHelper.setPcMode(handle);
            return true;
        } catch (PtpIpJavaException e) {
            return false;
        }
    }

    /**
     * Same contract as setPcMode: false only on a PtpIpJavaException.
     */
    static boolean setEventMode(long handle) {
        try {
            PtpIpHelper.setEventMode(handle);
            return true;
        } catch (PtpIpJavaException e) {
            return false;
        }
    }

    /**
     * Unlike the mode setters, this declares PtpIpJavaException, so callers must handle event
     * failures themselves.
     */
    static byte[] checkEvent(long handle) throws PtpIpJavaException {
        return PtpIpHelper.checkEvent(handle);
    }

    /**
     * The raw event bytes are returned without parsing.
     */
    static byte[] nikonGetEvent(long handle) {
        return PtpIpHelper.nikonGetEvent(handle);
    }

}
