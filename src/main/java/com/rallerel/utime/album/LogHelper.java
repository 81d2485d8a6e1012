/*
 * Static logging helpers that write at error level under the tag PTP_2, either a plain message or
 * a throwable's message followed by its stack frames.
 */
package com.rallerel.utime.album;

import android.util.Log;

public class LogHelper {
    public static void i(String message) {
        Log.e("PTP_2", message);
    }

    public static void e(Throwable err){
        StackTraceElement[] trace = err.getStackTrace();
        StringBuffer sb = new StringBuffer();
        sb.append(err.getMessage());
        for (StackTraceElement traceElement : trace) {
            sb.append(traceElement.toString());
            sb.append("\r\n");
            Log.e("PTP_2", sb.toString());
        }
    }

    /**
     * Needs a non-empty stack trace, since it reads element zero.
     */
    public static String getExceptionStackTop(Throwable err) {
        StackTraceElement[] trace = err.getStackTrace();
        return err.getMessage() + "at" + trace[0].getMethodName() + ",line:" + trace[0].getLineNumber();
    }
}
