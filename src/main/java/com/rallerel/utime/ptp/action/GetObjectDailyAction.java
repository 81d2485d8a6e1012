/*
 * Builds, for each storage card, a list holding the first JPEG handle seen for each capture date,
 * by sampling every tenth handle and scanning back through the preceding block only when a sample
 * carries a date not yet listed. The USB and Wi-Fi hooks are empty because execute walks
 * camera.getStorageInfoMap() directly for any transport. Each handle's date comes from
 * getPhotoObjectInfo, which runs GetObjectInfoAction and then reads the camera's photo object map.
 * Results are appended to each CameraStorageInfo's daily-first list, which this class only adds
 * to.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.CameraStorageInfo;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;

/**
 * 记录文件所在存储卡的每日的第一张照片的objectHandler
 */
public class GetObjectDailyAction extends CameraAction {
    public GetObjectDailyAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void executeUsb(UsbCamera camera) {
    }

    @Override
    protected void executeWifi(WifiCamera camera) {
    }

    @Override
    public void execute() {
        // The map's forEach passes each storage id with its CameraStorageInfo, so every card is
        // analysed in turn on the calling thread.
        camera.getStorageInfoMap().forEach(this::analysis);
    }

    private void analysis(int storageId, CameraStorageInfo scs) {
        if (scs.getJpgObjectHandlerList().isEmpty()) {
            return;
        }
        // For 25 handles, divisor is 2 and remainder is 5, so samples fall at 0, 10 and 20, and
        // the tail runs from 21 to 24.
        int divisor = scs.getJpgObjectHandlerList().size() / 10;
        int remainder = scs.getJpgObjectHandlerList().size() % 10;
        long dateMillis = System.currentTimeMillis();
        for (int i = 0; i <= divisor; i++) {
            // the last sample falls on the final element when the size is a multiple of 10
            final int handlerIndex = Math.min(i * 10, scs.getJpgObjectHandlerList().size() - 1);
            final int fileHandler = scs.getJpgObjectHandlerList().get(handlerIndex);
            PhotoObjectInfo poi = getPhotoObjectInfo(fileHandler);
            // The first sample's date is recorded directly. This also keeps the back scan below
            // from running at index 0, where start would be -9.
            if (i == 0) {
                addDailyFirstObject(scs, poi.captureDateStr, fileHandler);
            }
            // An unlisted date means the date changed inside the previous block. For i = 1, the
            // scan covers 1 to 9 and adds each new date, stopping once the sample's date appears.
            // If that date is not found, the sample itself is the earliest with that date.
            if (!isDailyFirstObjectContainsHandler(scs, poi.captureDateStr)) {
                iterator(scs, handlerIndex - 9, handlerIndex, poi.captureDateStr);
                if (!isDailyFirstObjectContainsHandler(scs, poi.captureDateStr)) {
                    addDailyFirstObject(scs, poi.captureDateStr, fileHandler);
                }
            }
            // Tail past the last full block, e.g. 21 to 24 of 25, scanned after the sample's date is
            // placed. A null date never matches, so every new date found is added.
            if (i == divisor && remainder > 0) {
                iterator(scs, handlerIndex + 1, scs.getJpgObjectHandlerList().size(), null);
            }
        }
        // Logs the elapsed milliseconds for this card together with its whole daily-first list.
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "GetObjectDailyAction")
                .put("times", System.currentTimeMillis() - dateMillis)
                .put("list", scs.getDailyFirstObjectList().toString()));
    }

    /**
     * The end index is exclusive. Dates already listed are skipped, and the scan stops early only
     * when a newly added date equals captureDateStr.
     */
    private void iterator(CameraStorageInfo scs, int start, int end, String captureDateStr) {
        for (int i = start; i < end; i++) {
            int fh = scs.getJpgObjectHandlerList().get(i);
            PhotoObjectInfo pif = getPhotoObjectInfo(fh);
            if (!isDailyFirstObjectContainsHandler(scs, pif.captureDateStr)) {
                addDailyFirstObject(scs, pif.captureDateStr, fh);
                if (pif.captureDateStr.equals(captureDateStr)) {
                    return;
                }
            }
        }
    }

    /**
     * The action runs synchronously and skips the fetch for handles already in the map, so sampled
     * handles cost one request each.
     */
    private PhotoObjectInfo getPhotoObjectInfo(int fileHandler) {
        new GetObjectInfoAction(camera, fileHandler).execute();
        return camera.getPhotoObjectMap().get(fileHandler);
    }

    private boolean isDailyFirstObjectContainsHandler(CameraStorageInfo scs, String captureDateStr) {
        // A linear scan compares each entry's captureDate with the given date string.
        return scs.getDailyFirstObjectList().stream().anyMatch(o -> o.captureDate.equals(captureDateStr));
    }


    public void addDailyFirstObject(CameraStorageInfo scs, String captureDateStr, int fileHandler) {
        scs.getDailyFirstObjectList().add(new CameraStorageInfo.DailyFirstObject(captureDateStr, fileHandler));
    }
}
