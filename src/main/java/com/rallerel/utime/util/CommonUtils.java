/*
 * Small stateless helpers plus two counters. An in-memory suffix keeps apart task ids created in
 * the same millisecond. A persistent handler number is kept in shared preferences and reached
 * through AppUtil.getApplication.
 */
package com.rallerel.utime.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommonUtils {

    // @formatter:off
    private static final DateTimeFormatter TASK_ID_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * Next suffix for createTaskId, cycling through 1..9999.
     */
    private static final AtomicInteger TASK_ID_SUFFIX = new AtomicInteger(1);

    /** 获取异常堆栈信息 */
    public static String getStackTrace(Throwable e) {
        // Prints the full trace, including causes, into a string buffer instead of to the log.
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out, true));
        return out.getBuffer().toString();
    }

    /** 生成id */
    public synchronized static String createTaskId() {
        int suffix = TASK_ID_SUFFIX.getAndIncrement();
        // When the value just taken is 9999 the counter is reset, so the next id ends in 0001. The
        // method is synchronized so that the take and the reset happen together.
        if (suffix >= 9999) {
            TASK_ID_SUFFIX.set(1);
        }
        // The result is a 17-digit timestamp down to milliseconds followed by a 4-digit suffix, 21
        // characters in all; suffix 7 is written as 0007.
        return LocalDateTime.now().format(TASK_ID_TIME_FORMATTER) + String.format(Locale.ROOT, "%04d", suffix);
    }

    /** 生成自增的ObjectHandler */
    public synchronized static int createObjectHandler() {
        Application application = AppUtil.getApplication();
        if (application == null) {
            return 0;
        }
        SharedPreferences sp = application.getSharedPreferences(application.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String key = "PHONE_OBJECT_HANDLER";
        // On a fresh install the first call returns 1, and each later call returns one more,
        // stored under the same key. apply writes asynchronously; synchronized stops concurrent
        // callers in this process from reading the same value.
        int suffix = sp.getInt(key, 0) + 1;
        sp.edit().putInt(key, suffix).apply();
        return suffix;
    }

    /** 将int类型的IP转换为IP地址 */
    public static String intToIp(int ip) {
        // The lowest byte becomes the first octet: 0x0100A8C0 gives 192.168.0.1.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }
    // @formatter:on

}
