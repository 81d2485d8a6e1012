/*
 * Stateless static helpers that read app and device facts from the PackageManager, manifest
 * meta-data and android.os.Build, grouped in an interface. Package lookups fall back to fixed
 * defaults ("", 0 or "OFFICIAL") instead of throwing, and the version getters also accept a null
 * context. getChannelName supplies the JPush channel set in UTJiguangModule.init.
 */
package com.rallerel.utime.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public interface AppUtil {

  /**
   * Resolves the label resource id of the app's own package into a string; any failure, including
   * a label given as literal text (labelRes 0, which getString rejects), yields an empty string.
   */
  public static String getAppName(Context context) {
    try {
      PackageManager pkgManager = context.getPackageManager(); // 获取packagemanager
      PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
      int labelRes = packageInfo.applicationInfo.labelRes;
      return context.getResources().getString(labelRes);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * 获取包名
   *
   * @param context 上下文
   * @return 当前应用的包名
   */
  public static String getPackageName(Context context) {
    return context == null ? "" : context.getPackageName();
  }

  /**
   * 获取版本号
   *
   * @param context 上下文
   * @return 当前应用的版本号
   */
  public static int getVersionCode(Context context) {
    // A null context returns 0 before any lookup; getVersionName does the same with an empty
    // string.
    if (context == null) return 0;
    try {
      PackageManager pm = context.getPackageManager();
      // Flags 0 suffice here because only the version fields of PackageInfo are read.
      PackageInfo pi = pm.getPackageInfo(getPackageName(context), 0);
      return pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /**
   * 获取版本名
   *
   * @param context 上下文
   * @return 当前应用的版本名
   */
  public static String getVersionName(Context context) {
    if (context == null) return "";
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(getPackageName(context), 0);
      return pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /**
   * 获取 ANDROID_ID
   *
   * @param context 上下文
   */
  public static String getAndroidId(Context context) {
    // Older releases always get the literal "0", so their ids cannot be told apart.
    if (Build.VERSION.SDK_INT >= 29) {
      return Settings.System.getString(
        context.getContentResolver(),
        Settings.Secure.ANDROID_ID
      );
    }
    return "0";
  }

  /**
   * 获取系统版本号
   *
   * @return 系统版本号
   */
  public static String getSystemVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * 获取系统 API 级别
   *
   * @return 系统 API 级别
   */
  public static int getSystemAPILevel() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * 枚举中文品牌
   */
  public static enum BrandEnum {
    HUA_WEI,
    XIAO_MI,
    OPPO,
    VIVO,
    OTHER,

  }

  /**
   * 获取系统品牌
   *
   * @return 系统品牌
   */
  public static BrandEnum getSystemBrand() {
    // The brand is lowercased before each comparison, so "HONOR" becomes "honor" and maps to
    // HUA_WEI, and "Redmi" maps to XIAO_MI; any unlisted brand gives OTHER.
    String brand = Build.BRAND;
    if (TextUtils.equals(brand.toLowerCase(), "huawei")
      || TextUtils.equals(brand.toLowerCase(), "honor")) {
      return BrandEnum.HUA_WEI;
    } else if (TextUtils.equals(brand.toLowerCase(), "redmi")
      || TextUtils.equals(brand.toLowerCase(), "xiaomi")) {
      return BrandEnum.XIAO_MI;
    } else if (TextUtils.equals(brand.toLowerCase(), "vivo")) {
      return BrandEnum.VIVO;
    } else if (TextUtils.equals(brand.toLowerCase(), "oppo")) {
      return BrandEnum.OPPO;
    } else {
      return BrandEnum.OTHER;
    }
  }

  /**
   * 获取系统型号
   *
   * @return 系统型号
   */
  public static String getSystemDeviceModel() {
    return Build.MODEL;
  }

  /**
   * 获取渠道id
   */
  public static int getChannel(Context context) {
    // GET_META_DATA is requested because metaData is only filled in when that flag is passed;
    // getChannelName relies on the same lookup.
    try {
      ApplicationInfo appInfo = context.getApplicationContext()
        .getPackageManager()
        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // Bundle.getInt gives 0 when CHANNEL_ID is absent or not an int; so does a manifest
      // without meta-data.
      return appInfo.metaData == null ? 0 : appInfo.metaData.getInt("CHANNEL_ID");
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /**
   * 获取渠道名称
   */
  public static String getChannelName(Context context) {
    try {
      ApplicationInfo appInfo = context.getApplicationContext()
        .getPackageManager()
        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // A missing CHANNEL_NAME yields null; "OFFICIAL" covers a failed package lookup and a
      // manifest without meta-data.
      return appInfo.metaData == null ? "OFFICIAL" : appInfo.metaData.getString("CHANNEL_NAME");
    } catch (PackageManager.NameNotFoundException e) {
      return "OFFICIAL";
    }
  }

  public static String getUserAgent() {
    // Reads the JVM's http.agent property, which is null when the runtime has not set it.
    return System.getProperty("http.agent");
  }

}
