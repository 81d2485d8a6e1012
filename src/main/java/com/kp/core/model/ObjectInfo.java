package com.kp.core.model;

import com.kp.core.PacketUtil;
import com.renrelia.ptpip.ObjectInfoDataSet;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The PTP ObjectInfo dataset (ISO 15740, 5.5.2), decoded from a little-endian buffer positioned at
 * its start, with the object's handle and its capture time.
 */
public class ObjectInfo extends ObjectInfoDataSet {
    public int objectHandler;
    /**
     * mCaptureDate ("YYYYMMDDThhmmss", local time of the camera) in epoch milliseconds; 0 when the
     * camera gives none or an unreadable one.
     */
    public long captureTime;

    public ObjectInfo(ByteBuffer bb) {
        mStorageID = bb.getInt();
        mObjectFormatCode = bb.getShort();
        mProtectionStatus = bb.getShort();
        mObjectCompressedSize = bb.getInt();
        mThumbFormat = bb.getShort();
        mThumbCompressedSize = bb.getInt();
        mThumbPixWidth = bb.getInt();
        mThumbPixHeight = bb.getInt();
        mImagePixWidth = bb.getInt();
        mImagePixHeight = bb.getInt();
        mImageBitDepth = bb.getInt();
        mParentObject = bb.getInt();
        mAssociationType = bb.getShort();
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
