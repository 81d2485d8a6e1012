/*
 * Shared helpers for parsing camera capture times and for building per-user cache paths. Every
 * path starts at the app's external files directory when external storage cannot be removed, or at
 * internal files storage otherwise, followed by the current user code and then album-specific
 * folders.
 */
package com.rallerel.utime.ptp;

import android.content.Context;
import android.os.Environment;

import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.util.AppUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public interface CameraUtil {

    /**
     * One shared static formatter instance is used by every caller of parseCaptureDate.
     */
    SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.CHINA);

    static long parseCaptureDate(String captureDateString) {
        try {
            // Drops everything after the first dot before parsing, so a value in the pattern's
            // form followed by ".0" still parses.
            Date date = FORMATTER.parse(captureDateString.split("\\.")[0]);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception ignore) {

        }
        // Any failure, including a null or malformed string, falls back to the current time rather
        // than throwing.
        return System.currentTimeMillis();
    }

    static File getUserCacheDir() {
        Context context = AppUtil.getApplication();
        // Returns null when the application context is not available yet.
        if (context == null) {
            return null;
        }
        String rootPath;
        if (!Environment.isExternalStorageRemovable()) { // 外部存储不可移除时使用外部存储
            rootPath = context.getExternalFilesDir("/").getPath();
        } else {
            rootPath = context.getFilesDir().getPath();
        }
        return new File(String.format("%s/%s", rootPath, UTAppInfoModule.userCode));
    }

    static File getUserAlbumCacheDir(String albumId) {
        Context context = AppUtil.getApplication();
        if (context == null) {
            return null;
        }
        String rootPath;
        if (!Environment.isExternalStorageRemovable()) { // 外部存储不可移除时使用外部存储
            rootPath = context.getExternalFilesDir("/").getPath();
        } else {
            rootPath = context.getFilesDir().getPath();
        }
        return new File(String.format("%s/%s/%s", rootPath, UTAppInfoModule.userCode, albumId));
    }

    static String getFtpDir(String albumId) {
        Context context = AppUtil.getApplication();
        if (context == null) {
            return null;
        }
        String rootPath;
        if (!Environment.isExternalStorageRemovable()) { // 外部存储不可移除时使用外部存储
            rootPath = context.getExternalFilesDir("/").getPath();
        } else {
            rootPath = context.getFilesDir().getPath();
        }
        File originDir = new File(String.format("%s/%s/%s/%s/%s/", rootPath, UTAppInfoModule.userCode, albumId, "ftp", ObjectType.origin.name()));
        File compressDir = new File(String.format("%s/%s/%s/%s/%s/", rootPath, UTAppInfoModule.userCode, albumId, "ftp", ObjectType.compress.name()));
        File thumbDir = new File(String.format("%s/%s/%s/%s/%s/", rootPath, UTAppInfoModule.userCode, albumId, "ftp", ObjectType.thumb.name()));

        // Makes sure the origin, compress and thumb folders all exist; if any of them cannot be
        // created the method returns null, otherwise it returns the origin folder's path.
        if ((!originDir.exists() && !originDir.mkdirs()) ||
                (!compressDir.exists() && !compressDir.mkdirs()) ||
                (!thumbDir.exists() && !thumbDir.mkdirs())
        ) {
            return null;
        }
        return originDir.getAbsolutePath();
    }

    static File getObjectFile(String albumId, String dailyTime, ObjectType type, String fileName) {
        Context context = AppUtil.getApplication();
        if (context == null) {
            return null;
        }
        String rootPath;
        if (!Environment.isExternalStorageRemovable()) { // 外部存储不可移除时使用外部存储
            rootPath = context.getExternalFilesDir("/").getPath();
        } else {
            rootPath = context.getFilesDir().getPath();
        }
        String dir = String.format("%s/%s/%s/%s/%s/", rootPath, UTAppInfoModule.userCode, albumId, dailyTime, type.name());
        File file = new File(dir);
        // Returns null if the type folder cannot be created.
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        //origin 文件夹创建时，也创建compress文件夹
        if (type == ObjectType.origin) {
            // Builds the compress folder path by replacing the origin folder name in the path; if
            // that folder cannot be created, the origin file is still returned.
            String compressDir = dir.replace(ObjectType.origin.name(), ObjectType.compress.name());
            File compressFile = new File(compressDir);
            if (!compressFile.exists()) {
                compressFile.mkdirs();
            }
        }
        // Only the folders are created; the returned file itself may not exist yet.
        return new File(file, fileName);
    }

    enum ObjectType {
        thumb, origin, compress
    }

}
