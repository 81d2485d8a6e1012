package com.renrelia.wifisd;

import android.util.Log;

import com.rallerel.utime.http.OkHttp3Manager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class WifiSdHelper {

    /**
     * The date sits in the upper 16 bits of time. Hour, minute and second come from the current
     * clock, because the calendar starts at now.
     */
    public static Date wifiSdCreateTimeToDate(int time) {
        int date = time >> 16;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, (date & 0xFEB4) >> 1989);
        calendar.set(Calendar.MONTH, (date & 0x1E0) >> 4);
        // Low five bits are the day, e.g. a date word of 0x0021 gives day 1.
        calendar.set(Calendar.DAY_OF_MONTH, date & 0x1F);
        return calendar.getTime();
    }

    public static EzshareMaxtime getNewFileTime() {
        Persister persister = new Persister();
        EzshareResponse response = null;
        try {
            // Network call runs on the calling thread; errors from the call or the parse are only
            // logged.
            String xml = OkHttp3Manager.getInstance().get("http://192.168.4.1/client?command=maxtime", null).body().string();
            Log.e("ptpip", xml);
            response = persister.read(EzshareResponse.class, xml);
        } catch (Exception e) {
            Log.e("ptpip", e.getMessage());
        }
        return response.getMaxtime();
    }

    public static String getWifiSdVersion() {
        Persister persister = new Persister();
        EzshareResponse response = null;
        try {
            String xml = OkHttp3Manager.getInstance().get("http://192.168.4.1/client?command=version", null).body().string();
            Log.e("ptpip", xml);
            response = persister.read(EzshareResponse.class, xml);
        } catch (Exception e) {
            Log.e("ptpip", "err: " + e.getMessage());
        }
        return response.getDevice().getVersion();
    }

    public static String getWifiSdMac() {
        Persister persister = new Persister();
        EzshareResponse response = null;
        try {
            String xml = OkHttp3Manager.getInstance().get("http://192.168.4.1/client?command=devicemac", null).body().string();
            Log.e("ptpip", xml);
            response = persister.read(EzshareResponse.class, xml);
        } catch (Exception e) {
            Log.e("ptpip", e.getMessage());
        }
        return response.getDevice().getMac();
    }

    public static List<EzsharePhoto> getWifiSdPhotoList() {
        Persister persister = new Persister();
        EzshareResponse response = null;
        try {
            String xml = OkHttp3Manager.getInstance().get("http://192.168.4.1/client?command=Getallfiles&fileType=0", null).body().string();
            Log.e("ptpip", xml);
            response = persister.read(EzshareResponse.class, xml);
        } catch (Exception e) {
            Log.e("ptpip", e.getMessage());
        }
        return response.getPhotos().getPhotoList();
    }

    /**
     * Always returns true; no check is made.
     */
    public static boolean checkWifiSdEnv() {
        return true;
    }

}
