/*
 * Stand-in for the Bugly crash SDK (not served by any registry here). Nothing is sent anywhere:
 * after init, each report is appended as one JSON line to <app files dir>/bugly/reports.jsonl,
 * with the settings and user id it would carry. Before init (the user has not agreed yet) reports
 * are dropped, as the SDK does.
 */
package com.tencent.bugly.library;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Bugly {

    private static BuglyBuilder builder;
    private static File reportFile;
    private static String userId;
    private static int requestKey;

    public static synchronized void init(Context context, BuglyBuilder buglyBuilder) {
        builder = buglyBuilder;
        reportFile = new File(context.getFilesDir(), "bugly/reports.jsonl");
    }

    public static synchronized void updateUserId(Context context, String id) {
        userId = id;
    }

    /**
     * A caught exception, with a message and extra bytes (kept as UTF-8 text).
     */
    public static void handleCatchException(Thread thread, Throwable throwable, String message, byte[] extraData) {
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        report("caught", thread.getName(), throwable.getClass().getName(), message, stack.toString(),
                extraData == null ? null : new String(extraData, StandardCharsets.UTF_8));
    }

    /**
     * An error that the app reports itself (e.g. from JS); category 4 is a JS error.
     */
    public static void postException(int category, String name, String message, String stack, Map<String, String> extras) {
        report("category" + category, Thread.currentThread().getName(), name, message, stack,
                extras == null ? null : new JSONObject(extras).toString());
    }

    private static synchronized void report(String kind, String thread, String name, String message, String stack, String extra) {
        if (builder == null) {
            return;
        }
        int key = ++requestKey;
        if (builder.uploadHandleListener != null) {
            builder.uploadHandleListener.onUploadStart(key);
        }
        boolean saved = false;
        try {
            JSONObject json = new JSONObject()
                    .put("kind", kind).put("thread", thread).put("name", name).put("message", message)
                    .put("stack", stack).put("extra", extra).put("userId", userId)
                    .put("appId", builder.appId).put("appVersion", builder.appVersion)
                    .put("buildNumber", builder.buildNumber).put("channel", builder.appChannel)
                    .put("deviceId", builder.uniqueId).put("time", System.currentTimeMillis());
            reportFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(reportFile, true)) {
                writer.write(json + "\n");
            }
            saved = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        if (builder.uploadHandleListener != null) {
            builder.uploadHandleListener.onUploadEnd(key, saved ? 0 : -1, 0, 0, saved, reportFile.getPath());
        }
    }
}
