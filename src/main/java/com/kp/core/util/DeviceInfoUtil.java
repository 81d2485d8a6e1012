/*
 * Builds multi-line text about the device: build fields, RAM from ActivityManager, and StatFs
 * figures for the data directory and, if it exists, external storage. getDeviceInfo assembles the
 * sections, getDiskInfo reports one path, and formatSize and getPercent render the numbers;
 * getCpuInfo separately lists CPU ABIs.
 */
package com.kp.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;

public class DeviceInfoUtil {
    private static final String TAG = "DeviceInfoUtil";

    /**
     * 获取设备基本信息和存储信息
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder info = new StringBuilder();

        // 设备基本信息
        info.append("设备品牌: ").append(Build.BRAND).append("\n");
        info.append("设备型号: ").append(Build.MODEL).append("\n");
        info.append("制造商: ").append(Build.MANUFACTURER).append("\n");
        info.append("Android版本: ").append(Build.VERSION.RELEASE).append("\n");
        info.append("SDK版本: ").append(Build.VERSION.SDK_INT).append("\n");

        // 内存信息
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);

        long totalMem = memInfo.totalMem;
        long availableMem = memInfo.availMem;
        // Used memory is derived as the remainder once the system-reported available memory is
        // taken from the total.
        long usedMem = totalMem - availableMem;

        info.append("总内存: ").append(formatSize(totalMem)).append("\n");
        info.append("可用内存: ").append(formatSize(availableMem)).append("\n");
        info.append("已用内存: ").append(formatSize(usedMem)).append("\n");
        info.append("内存使用率: ").append(getPercent(usedMem, totalMem)).append("\n");

        // 内部存储信息
        File internalStorage = Environment.getDataDirectory();
        File externalStorage = Environment.getExternalStorageDirectory();

        info.append("\n内部存储:\n").append(getDiskInfo(internalStorage));
        // The external section is added only when that directory exists; the data directory is
        // always reported.
        if (externalStorage.exists()) {
            info.append("\n外部存储:\n").append(getDiskInfo(externalStorage));
        }


        return info.toString();
    }

    /**
     * 获取磁盘信息
     */
    private static String getDiskInfo(File path) {
        StringBuilder diskInfo = new StringBuilder();

        try {
            // Any StatFs failure is caught and its message appended in place of the figures, so
            // getDeviceInfo still returns text.
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            // Block counts times block size give byte totals, which formatSize then scales.
            long totalSize = totalBlocks * blockSize;
            long availableSize = availableBlocks * blockSize;
            long usedSize = totalSize - availableSize;

            diskInfo.append("路径: ").append(path.getAbsolutePath()).append("\n");
            diskInfo.append("总空间: ").append(formatSize(totalSize)).append("\n");
            diskInfo.append("可用空间: ").append(formatSize(availableSize)).append("\n");
            diskInfo.append("已用空间: ").append(formatSize(usedSize)).append("\n");
            diskInfo.append("使用率: ").append(getPercent(usedSize, totalSize)).append("\n");

        } catch (Exception e) {
            Log.e(TAG, "获取磁盘信息失败", e);
            diskInfo.append("获取磁盘信息失败: ").append(e.getMessage());
        }

        return diskInfo.toString();
    }

    /**
     * 格式化文件大小
     */
    private static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("#.##");
        // Divides by 1024 until the value is under 1024 or reaches GB: 1,572,864 bytes is 1536 KB,
        // so it prints "1.5 MB"; 512 bytes prints "0.5 KB".
        float kb = size / 1024f;
        if (kb < 1024) {
            return df.format(kb) + " KB";
        }
        float mb = kb / 1024;
        if (mb < 1024) {
            return df.format(mb) + " MB";
        }
        float gb = mb / 1024;
        return df.format(gb) + " GB";
    }

    /**
     * 计算百分比
     */
    private static String getPercent(long used, long total) {
        // Truncates toward zero: 750 of 1000 gives "75%" and 999 of 1000 gives "99%"; a total of 0
        // with used 0 divides to NaN, which casts to 0.
        return (int) (((double) used / total) * 100) + "%";
    }

    /**
     * 获取CPU信息
     */
    public static String getCpuInfo() {
        StringBuilder cpuInfo = new StringBuilder();
        cpuInfo.append("CPU ABI: ").append(Build.CPU_ABI).append("\n");

        // SUPPORTED_ABIS exists only from API 21, so older devices get only the CPU ABI line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuInfo.append("支持的ABIs: ");
            for (String abi : Build.SUPPORTED_ABIS) {
                cpuInfo.append(abi).append(", ");
            }
            // Removes the trailing ", " so two ABIs print as "arm64-v8a, armeabi-v7a".
            if (Build.SUPPORTED_ABIS.length > 0) {
                cpuInfo.delete(cpuInfo.length() - 2, cpuInfo.length());
            }
        }

        return cpuInfo.toString();
    }
}
