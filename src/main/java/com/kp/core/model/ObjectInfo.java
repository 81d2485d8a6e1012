package com.kp.core.model;

import com.kp.core.PacketUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The PTP ObjectInfo dataset (ISO 15740, 5.5.2), decoded from a little-endian buffer positioned at
 * its start. The unsigned 16-bit codes are kept as positive ints.
 */
public class ObjectInfo {
    public int objectHandler;
    public int mStorageID;
    public int mObjectFormatCode;
    public int mProtectionStatus;
    public long mObjectCompressedSize;
    public int mThumbFormat;
    public long mThumbCompressedSize;
    public int mThumbPixWidth;
    public int mThumbPixHeight;
    public int mImagePixWidth;
    public int mImagePixHeight;
    public int mImageBitDepth;
    public int mParentObject;
    public int mAssociationType;
    public int mAssociationDesc;
    public int mSequenceNumber;
    public String mFilename;
    public String mCaptureDate;
    public String mModificationDate;
    public String mKeywords;
    /**
     * mCaptureDate ("YYYYMMDDThhmmss", local time of the camera) in epoch milliseconds; 0 when the
     * camera gives none or an unreadable one.
     */
    public long captureTime;

    public ObjectInfo(ByteBuffer bb) {
        mStorageID = bb.getInt();
        mObjectFormatCode = bb.getShort() & 0xffff;
        mProtectionStatus = bb.getShort() & 0xffff;
        mObjectCompressedSize = bb.getInt() & 0xffffffffL;
        mThumbFormat = bb.getShort() & 0xffff;
        mThumbCompressedSize = bb.getInt() & 0xffffffffL;
        mThumbPixWidth = bb.getInt();
        mThumbPixHeight = bb.getInt();
        mImagePixWidth = bb.getInt();
        mImagePixHeight = bb.getInt();
        mImageBitDepth = bb.getInt();
        mParentObject = bb.getInt();
        mAssociationType = bb.getShort() & 0xffff;
        mAssociationDesc = bb.getInt();
        mSequenceNumber = bb.getInt();
        mFilename = PacketUtil.readString(bb);
        mCaptureDate = PacketUtil.readString(bb);
        mModificationDate = PacketUtil.readString(bb);
        mKeywords = PacketUtil.readString(bb);
        try {
            if (mCaptureDate.length() >= 15) {
                captureTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT)
                        .parse(mCaptureDate.substring(0, 15)).getTime();
            }
        } catch (ParseException ignored) {
        }
    }
}
