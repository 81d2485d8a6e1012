/*
 * Logging front end: messages go to Android Log and to one optional static LogCallback set by
 * setCallback, and exceptions are formatted from their stack traces. netLog also posts a log
 * record to a server path on the bounded LOG_THREAD pool. The callback is a plain static field, so
 * the latest setCallback replaces any earlier one.
 */
package com.kp.core.util;

import android.util.Log;

import com.rallerel.utime.http.OkHttp3Manager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogHelper {

    private static LogCallback callback;

    /**
     * Standard ThreadPoolExecutor rules apply: up to 5 threads run while tasks queue, and threads
     * 6 to 10 start only once 2000 tasks are waiting. A further task is rejected with
     * RejectedExecutionException, which netLog catches.
     */
    public static final ExecutorService LOG_THREAD = new ThreadPoolExecutor(5, 10,
            1L, TimeUnit.MINUTES,
            new LinkedBlockingQueue<Runnable>(2000));

    public static void setCallback(LogCallback callback) {
        LogHelper.callback = callback;
    }

    /**
     * 发送日志到服务端
     */
    public static void netLog(String albumId, String keyword, String content) {
        // The content is prefixed with the current time in milliseconds in brackets and also
        // logged locally through i before the post is queued. HTTP failures inside the task are
        // only logged.
        final Map<String, String> params = new HashMap<>(4);
        params.put("albumId", albumId);
        params.put("content", "[" +System.currentTimeMillis() + "]" + content);
        params.put("keyword", keyword);
        LogHelper.i(content);
        try {
            LOG_THREAD.execute(() -> {
                try {
                    OkHttp3Manager.getInstance().post("my_utime/data/buried/point/log", params, null);
                } catch (Throwable e) {
                    LogHelper.e(e);
                }
            });
        } catch (RejectedExecutionException e) {
            // 这里忽略
            LogHelper.e(e);
        }

    }

    public static void refresh(String msg) {
        Log.e("PTP", msg);
        if (callback != null) callback.onRefresh(msg);
    }

    public static void i(String msg) {
        Log.e("PTP", msg);
        if (callback != null) callback.onLog(msg);
    }

    /**
     * Builds the message followed by each stack frame and a CRLF, and writes it under tag
     * PTP_DEMO.
     */
    public static void e(Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        StringBuffer buff = new StringBuffer();
        buff.append(e.getMessage());
        for (StackTraceElement ste : stackTrace) {
            buff.append(ste.toString());
            buff.append("\r\n");
            Log.e("PTP_DEMO", buff.toString());
        }
    }

    public static String getExceptionStackTop(Throwable e) {
        try {
            StackTraceElement[] traceElements = e.getStackTrace();
            StringBuffer sb = new StringBuffer();
            // 打印异常信息
            sb.append(e.getMessage());
            sb.append("at");
            // 打印导致该异常的调用栈信息
            sb.append(traceElements[0].getMethodName());
            sb.append(",line:" + traceElements[0].getLineNumber());
            return sb.toString();
        } catch (Exception e1) {
        }
        return "getExceptionStackTop throw exception";
    }

    public interface LogCallback {
        void onLog(String msg);

        void onRefresh(String msg);
    }

    /**
     * Writes each int in unpadded hex, separated by spaces: {10, 255} gives a ff, and an empty
     * array gives an empty string.
     */
    public static String toHexString(int[] byteArray) {
        StringBuilder sb = new StringBuilder();
        for (int b : byteArray) {
            sb.append(Integer.toHexString(b)).append(" ");
        }
        return sb.toString().trim();
    }
}
