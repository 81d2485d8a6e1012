/*
 * Stand-in for the Bugly crash SDK (not served by any registry here): the settings that
 * Bugly.init takes.
 */
package com.tencent.bugly.library;

import com.tencent.feedback.eup.CrashHandleListener;
import com.tencent.feedback.upload.UploadHandleListener;

public class BuglyBuilder {
    public final String appId;
    public final String appKey;
    public String uniqueId;
    public String deviceModel;
    public String appVersion;
    public String buildNumber;
    public String appVersionType;
    public String appChannel;
    public int logLevel;
    public boolean enableAllThreadStackCrash;
    public boolean enableAllThreadStackAnr;
    public boolean enableCrashProtect;
    public boolean debugMode;
    CrashHandleListener crashHandleListener;
    UploadHandleListener uploadHandleListener;

    public BuglyBuilder(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * The stub only stores this listener and Bugly here never calls it, so, unlike the real SDK,
     * no crash ever reaches it.
     */
    public void setCrashHandleListener(CrashHandleListener listener) {
        this.crashHandleListener = listener;
    }

    public void setUploadHandleListener(UploadHandleListener listener) {
        this.uploadHandleListener = listener;
    }
}
