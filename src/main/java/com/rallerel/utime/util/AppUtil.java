/*
 * Static helpers that report on the running app and device: the Application instance, the
 * foreground Activity, package, version and manifest channel data, build properties and
 * identifiers. The Application is cached in one volatile field. configure sets it directly; when
 * it is still null, getApplication fills it by reflection on the framework's ActivityThread.
 * moveAppToFront and other classes rely on that lookup. Many lookups catch failures and return a
 * neutral value (null, an empty string or 0) instead of throwing.
 */
package com.rallerel.utime.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.rallerel.utime.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and the cached Application is the only state the class holds.
 */
public final class AppUtil {

    // @formatter:off

    /** 手机厂商枚举 */
    public enum BrandEnum { HUA_WEI, XIAO_MI, OPPO, VIVO, OTHER }

    /**
     * Shared by every caller of getApplication. It is volatile so that the double-checked read in
     * getApplication sees a value fully published by another thread.
     */
    private static volatile Application application;

    /**
     * Setting the cache here lets later getApplication calls skip reflection. A null argument
     * clears it, so the next getApplication call falls back to the reflective lookup.
     */
    public static synchronized void configure(Application application) {
        AppUtil.application = application;
    }

    /** 获取Application实例 */
    public static <T extends Application> T getApplication() {
        try {
            // Double-checked locking: the outer test skips the lock once the cache is set. The
            // inner test stops two threads that both saw null from each doing the reflective
            // lookup.
            if (AppUtil.application == null) {
                synchronized (AppUtil.class) {
                    if (AppUtil.application == null) {
                        // Reads the mInitialApplication field of the current ActivityThread by
                        // reflection. If that field is null, it calls the object's getApplication
                        // method instead.
                        Class<?> activityThread = Class.forName("android.app.ActivityThread");
                        Object currentActivityThread = activityThread.getMethod("currentActivityThread").invoke(null);
                        Field initialApplication = activityThread.getDeclaredField("mInitialApplication");
                        initialApplication.setAccessible(true);
                        AppUtil.application = (Application) initialApplication.get(currentActivityThread);
                        if (AppUtil.application == null) {
                            AppUtil.application = (Application) activityThread.getMethod("getApplication").invoke(currentActivityThread);
                        }
                    }
                }
            }
            // This is an unchecked cast to the caller's T. A wrong T fails with ClassCastException
            // at the caller's assignment, outside this try.
            return (T) AppUtil.application;
        }
        catch (Exception e) {
            // Any reflective failure prints the trace and yields null. The cache stays null, so a
            // later call tries again.
            e.printStackTrace();
            return null;
        }
    }

    /** 获取当前正在显示的Activity */
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object currentActivityThread = activityThread.getMethod("currentActivityThread").invoke(null);
            Field mActivities = activityThread.getDeclaredField("mActivities");
            mActivities.setAccessible(true);
            // Walks the values of the ActivityThread's mActivities map and returns the activity of
            // the first record whose paused flag is false, in the map's iteration order. It
            // returns null when every record is paused, the map is empty or any reflective step
            // throws.
            for (Object mActivityRecord : ((Map<?, ?>)mActivities.get(currentActivityThread)).values()) {
                Class<?> activityRecord = mActivityRecord.getClass();
                Field paused = activityRecord.getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(mActivityRecord)) {
                    Field instance = activityRecord.getDeclaredField("activity");
                    instance.setAccessible(true);
                    return (Activity) instance.get(mActivityRecord);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 将app移动到前台 */
    public static void moveAppToFront() {
        Application application = AppUtil.getApplication();
        if (application == null) {
            return;
        }
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // MainActivity is started only while the process named exactly like the package is
            // foreground or visible. In every other state nothing happens.
            if (process.processName.equals(application.getPackageName())
                    && (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
                Intent activityIntent = new Intent(application, MainActivity.class);
                // The start comes from the Application context, which has no task of its own, so
                // the platform requires FLAG_ACTIVITY_NEW_TASK here.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(activityIntent);
            }
        }
    }

    /** 获取应用名称 */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // labelRes is 0 when the manifest label has no resource id. getString then throws, and
            // the catch returns an empty string, as it does for any other failure.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        }
        catch (Exception ignored) {
            return "";
        }
    }

    /** 获取应用包名 */
    public static String getPackageName(Context context) {
        if (context == null) return "";
        return context.getPackageName();
    }

    /** 获取应用版本号 */
    public static int getVersionCode(Context context) {
        if (context != null) {
            try {
                // Uses the deprecated int versionCode. A null context or an unknown package both
                // give 0.
                return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /** 获取应用版本名称 */
    public static String getVersionName(Context context) {
        if (context != null) {
            try {
                // A null context or an unknown package gives an empty string.
                return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException ignored) {
                return "";
            }
        }
        return "";
    }

    /** 是否是debug版本 */
    public static boolean isDebugVersion(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Tests the FLAG_DEBUGGABLE bit of the installed package's flags. Null info counts as not
        // debuggable.
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** 获取ANDROID_ID */
    public static String getAndroidId(Context context) {
        // The placeholder "0" is returned unchanged below API 29. From Q on, the secure setting
        // is read.
        String androidId = "0";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /** 获取系统版本 */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** 获取系统API版本 */
    public static int getSystemAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /** 获取系统品牌 */
    public static BrandEnum getSystemBrand() {
        String brand = Build.BRAND;
        // Matching is case-insensitive because Build.BRAND is lowercased before each compare, so a
        // mixed-case brand still matches. Two brand strings map to HUA_WEI and two to XIAO_MI, one
        // each to VIVO and OPPO, and anything else to OTHER.
        if (TextUtils.equals(brand.toLowerCase(), "huawei")
                || TextUtils.equals(brand.toLowerCase(), "honor")) {
            return BrandEnum.HUA_WEI;
        }
        else if (TextUtils.equals(brand.toLowerCase(), "redmi")
                || TextUtils.equals(brand.toLowerCase(), "xiaomi")) {
            return BrandEnum.XIAO_MI;
        }
        else if (TextUtils.equals(brand.toLowerCase(), "vivo")) {
            return BrandEnum.VIVO;
        }
        else if (TextUtils.equals(brand.toLowerCase(), "oppo")) {
            return BrandEnum.OPPO;
        }
        else {
            return BrandEnum.OTHER;
        }
    }

    /** 获取设备型号 */
    public static String getSystemDeviceModel() {
        return Build.MODEL;
    }

    /** 获取渠道 */
    public static int getChannel(Context context) {
        try {
            ApplicationInfo info = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the CHANNEL_ID entry from manifest meta-data. Bundle.getInt gives 0 when the
            // key is absent, the same value returned for an unknown package.
            return info.metaData.getInt("CHANNEL_ID");
        }
        catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /** 获取渠道名称 */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads CHANNEL_NAME from manifest meta-data. An absent key gives null, while an
            // unknown package gives "OFFICIAL".
            return info.metaData.getString("CHANNEL_NAME");
        }
        catch (PackageManager.NameNotFoundException ignored) {
            return "OFFICIAL";
        }
    }

    /** 获取UserAgent */
    public static String getUserAgent() {
        // Returns the http.agent system property, or null if it is unset.
        return System.getProperty("http.agent");
    }

    // @formatter:on

}
