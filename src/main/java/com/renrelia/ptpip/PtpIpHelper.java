package com.renrelia.ptpip;

/**
 * Thin JNI surface. The long from createHandle is the handle passed to every other call.
 */
public class PtpIpHelper {

    static {
        // Runs once when the class is first used. If the library is missing, class init fails and
        // no native method is reachable.
        System.loadLibrary("ptpip-lib");
    }

    // init connect.
    public static native long createHandle();

    // open session.
    public static native long openSession(long handle);

    // close connect.
    public static native int closeConnect(long handle);

    // connect to ptpip device.
    public static native int connect(long handle, String ip);

    // get all info from ptpip device.
    public static native DeviceInfoDataSet getDeviceInfoSet(long handle);

    // get all storages of ptpip device.
    public static native int[] getStorageIDs(long handle);

    // get StorageInfo from ptpip device by storageId.
    public static native StorageInfoDataSet getStorageInfo(long handle, int storageId);

    // get objects num.
    public static native int getObjectsNum(long handle, int storageId, short objectFormatCode, int associationHandle);

    // get object handles.
    public static native int[] getObjectHandles(long handle, int storageId, short objectFormatCode);

    // get object info.
    public static native ObjectInfoDataSet getObjectInfo(long handle, int objectHandle);

    // get object thumb bytes.
    public static native byte[] getThumb(long handle, int objectHandle);

    // get object bytes.
    public static native byte[] getObject(long handle, int objectHandle);

    // set PC mode.
    public static native void setPcMode(long handle) throws PtpIpJavaException;

    // set event mode.
    public static native void setEventMode(long handle) throws PtpIpJavaException;

    // check if has event
    public static native byte[] checkEvent(long handle) throws PtpIpJavaException;

    // get event.
    public static native byte[] nikonGetEvent(long handle);

    /**
     * Name kept as it stands; no return value to check.
     */
    public static native void SendBeatHeart(long handle);

    /**
     * Returns a long; the JNI signature must keep that type.
     */
    public static native long LastBeatHeartRecvTime(long handle);

}
