/*
 * Plain holder of one object's metadata, returned by the native PtpIpHelper.getObjectInfo for an
 * object handle. Its fields are public and mutable, and toString is its only behavior, which dumps
 * every field as readable text.
 */
package com.renrelia.ptpip;

public class ObjectInfoDataSet {
    public int mStorageID;
    public short mObjectFormatCode;
    public short mProtectionStatus;
    public int mObjectCompressedSize;
    public short mThumbFormat;
    public int mThumbCompressedSize;
    public int mThumbPixWidth;
    public int mThumbPixHeight;
    public int mImagePixWidth;
    public int mImagePixHeight;
    public int mImageBitDepth;
    public int mParentObject;
    public short mAssociationType;
    public int mAssociationDesc;
    public int mSequenceNumber;
    public String mFilename;
    public String mCaptureDate;
    public String mModificationDate;
    public String mKeywords;

    @Override
    public String toString() {
        // Builds a header line and then one labelled line per field, in declaration order. Short
        // and int fields print as signed decimals, so a short holding 0x8000 shows as -32768 and
        // an int above 2147483647 shows negative. A null string field prints as the word null.
        return "\n[ObjectInfoDataSet]\n" +
                "    [StorageID: " + mStorageID + "]\n" +
                "    [ObjectFormatCode: " + mObjectFormatCode + "]\n" +
                "    [ProtectionStatus: " + mProtectionStatus + "]\n" +
                "    [ObjectCompressedSize: " + mObjectCompressedSize + "]\n" +
                "    [ThumbFormat: " + mThumbFormat + "]\n" +
                "    [ThumbCompressedSize: " + mThumbCompressedSize + "]\n" +
                "    [ThumbPixWidth: " + mThumbPixWidth + "]\n" +
                "    [ThumbPixHeight: " + mThumbPixHeight + "]\n" +
                "    [ImagePixWidth: " + mImagePixWidth + "]\n" +
                "    [ImagePixHeight: " + mImagePixHeight + "]\n" +
                "    [ImageBitDepth: " + mImageBitDepth + "]\n" +
                "    [ParentObject: " + mParentObject + "]\n" +
                "    [AssociationType: " + mAssociationType + "]\n" +
                "    [AssociationDesc: " + mAssociationDesc + "]\n" +
                "    [SequenceNumber: " + mSequenceNumber + "]\n" +
                "    [Filename: " + mFilename + "]\n" +
                "    [CaptureDate: " + mCaptureDate + "]\n" +
                "    [ModificationDate: " + mModificationDate + "]\n" +
                "    [Keywords: " + mKeywords + "]\n";
    }
}
