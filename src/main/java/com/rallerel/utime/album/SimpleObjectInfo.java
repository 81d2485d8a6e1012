/*
 * Plain data holder for one photo object, built either from raw fields, as DbHelper does when
 * loading rows, or copied from a PhotoObjectInfo. The raw-field constructors derive three values
 * from the capture string: a dashed day string, a parsed time, and the objId key that DbHelper
 * uses for its map and for row matching.
 */
package com.rallerel.utime.album;

import com.rallerel.utime.ptp.CameraUtil;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;

public class SimpleObjectInfo {
    public String objId;
    public int objHandler;
    public String fName;
    public long captureTime;
    public String captureDateStr;
    /**
     * Raw capture string exactly as received; captureDateStr, captureTime and objId are all
     * derived from it.
     */
    public String capTime;
    public String thumbPath;
    public String originPath;
    public int storageId;
    public int width, height;
    public boolean corrupted;

    public SimpleObjectInfo(int objHandler, String fName, String captureDateStr) {
        this.objHandler = objHandler;
        this.fName = fName;
        this.capTime = captureDateStr;
        // Takes the first eight characters as three dashed parts, e.g. "12345678xyz" becomes
        // "1234-56-78"; shorter or null input throws.
        this.captureDateStr = captureDateStr.substring(0, 4) + "-" +
                captureDateStr.substring(4, 6) + "-" + captureDateStr.substring(6, 8);
        this.captureTime = CameraUtil.parseCaptureDate(this.capTime);
        // Joins the raw capture string and the filename with an underscore, so the same file name
        // under a different capture string yields a different key.
        this.objId = this.capTime + "_" + this.fName;
    }

    public SimpleObjectInfo(int objHandler, String fName, String captureDateStr, String thumbPath, String originPath, int storageId, int width, int height, boolean corrupted) {
        this.objHandler = objHandler;
        this.fName = fName;
        this.capTime = captureDateStr;
        this.thumbPath = thumbPath;
        this.originPath = originPath;
        this.storageId = storageId;
        this.width = width;
        this.height = height;
        this.corrupted = corrupted;
        this.captureDateStr = captureDateStr.substring(0, 4) + "-" +
                captureDateStr.substring(4, 6) + "-" + captureDateStr.substring(6, 8);
        this.captureTime = CameraUtil.parseCaptureDate(this.capTime);
        this.objId = this.capTime + "_" + this.fName;
    }

    public SimpleObjectInfo (PhotoObjectInfo obj) {
        this.objHandler = obj.objectHandler;
        this.fName = obj.mFilename;
        // Takes the id from the source object instead of composing it from the capture string and
        // filename.
        this.objId = obj.getObjectId();
        this.capTime = obj.mCaptureDate;
        this.captureDateStr = obj.captureDateStr;
        this.captureTime = obj.captureTime;
        this.thumbPath = obj.thumbPath;
        this.originPath = obj.originPath;
        this.storageId = obj.mStorageID;
        this.width = obj.mImagePixWidth;
        this.height = obj.mImagePixHeight;
        this.corrupted = obj.corrupted;
    }

    @Override
    public String toString() {
        return "[" + fName + ", capture in " + captureDateStr + ", thumb " + thumbPath + ", origin " + originPath + "]";
    }
}
