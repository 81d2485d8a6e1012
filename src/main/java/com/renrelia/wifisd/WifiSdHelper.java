/*
 * Queries a Wi-Fi SD card over HTTP and turns its XML replies into Java values. Each query sends a
 * GET carrying one command to the card's fixed address, logs the raw XML, parses it into
 * EzshareResponse with a Simple XML Persister and returns one part of the result. Errors in the
 * call or the parse are logged and give null, or an empty list for the photo list.
 */
package com.renrelia.wifisd;

import android.util.Log;

import com.rallerel.utime.http.OkHttp3Manager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class WifiSdHelper {

    /**
     * Only the upper 16 bits carry the date, and the lower half is dropped. Hour, minute, second
     * and milliseconds keep the current time, because Calendar.getInstance starts from now. Bits
     * 4-0 give the day, so low bits 10101 give day 21.
     */
    public static Date wifiSdCreateTimeToDate(int time) {
        int date = time >> 16;
        Calendar calendar = Calendar.getInstance();
        // Bits 15-9 are the years since 1980, bits 8-5 the month from 1 (Calendar counts from 0).
        calendar.set(Calendar.YEAR, ((date >> 9) & 0x7F) + 1980);
        calendar.set(Calendar.MONTH, ((date >> 5) & 0x0F) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date & 0x1F);
        return calendar.getTime();
    }

    public static EzshareMaxtime getNewFileTime() {
        Persister persister = new Persister();
        EzshareResponse response = null;
        try {
            // Network call runs on the calling thread; errors from the call or the parse are only
            // logged, and give null.
            String xml = OkHttp3Manager.getInstance().get("http://192.168.4.1/client?command=maxtime", null).body().string();
            Log.e("ptpip", xml);
            response = persister.read(EzshareResponse.class, xml);
        } catch (Exception e) {
            Log.e("ptpip", e.getMessage());
        }
        return response == null ? null : response.getMaxtime();
    }

    public static String getWifiSdVersion() {
        Persister persister = new Persister();
        EzshareResponse response = null;
        try {
            // Follows the same request-and-parse steps as getNewFileTime, with the version
            // command, and returns only the device element's version.
            String xml = OkHttp3Manager.getInstance().get("http://192.168.4.1/client?command=version", null).body().string();
            Log.e("ptpip", xml);
            response = persister.read(EzshareResponse.class, xml);
        } catch (Exception e) {
            Log.e("ptpip", "err: " + e.getMessage());
        }
        return response == null ? null : response.getDevice().getVersion();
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
        return response == null ? null : response.getDevice().getMac();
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
        // Failure gives an empty list instead of null, so callers can iterate over the result
        // without a null check.
        return response == null ? Collections.emptyList() : response.getPhotos().getPhotoList();
    }

    public static boolean checkWifiSdEnv() {
        return true;
    }

}
