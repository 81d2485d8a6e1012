/*
 * Per-storage bookkeeping: lists of JPEG and raw object handles plus a list of daily first
 * objects. The getters return the live lists, which Camera fills and edits in place.
 */
package com.rallerel.utime.ptp;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera Storage Info
 */
public class CameraStorageInfo {

    private final List<Integer> jpgObjectHandlerList = new ArrayList<>();

    private final List<Integer> rawObjectHandlerList = new ArrayList<>();

    private final List<DailyFirstObject> dailyFirstObjectList = new ArrayList<>();

    /**
     * Package-private, so only classes in this package can create entries.
     */
    CameraStorageInfo() {
    }

    public List<Integer> getJpgObjectHandlerList() {
        return jpgObjectHandlerList;
    }

    public List<Integer> getRawObjectHandlerList() {
        return rawObjectHandlerList;
    }

    public List<DailyFirstObject> getDailyFirstObjectList() {
        return dailyFirstObjectList;
    }

    /**
     * Pairs a capture date string with the handle of an object; nothing in this class fills the
     * list of these entries.
     */
    public static class DailyFirstObject {

        public String captureDate;
        public int objectHandler;

        public DailyFirstObject(String captureDate, int objectHandler) {
            this.captureDate = captureDate;
            this.objectHandler = objectHandler;
        }

        @Override
        public String toString() {
            return "DailyFirstObject{" +
                    "captureDate='" + captureDate + '\'' +
                    ", objectHandler=" + objectHandler +
                    "}";
        }
    }

}
