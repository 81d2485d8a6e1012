/*
 * Configures and starts crash reporting from the device identity, app version data and build type,
 * and registers the two logging listeners before the SDK starts.
 */
package com.rallerel.utime.tencent;

import android.content.Context;
import android.os.Build;

import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.util.AppUtil;
import com.tencent.bugly.library.Bugly;
import com.tencent.bugly.library.BuglyBuilder;
import com.tencent.bugly.library.BuglyLogLevel;

public class BuglyService {
    private static final String APP_ID = "YOUR_BUGLY_APP_ID";
    private static final String APP_KEY = "YOUR_BUGLY_APP_KEY";

    public static void init(Context context) {
        BuglyBuilder builder = new BuglyBuilder(APP_ID, APP_KEY);
        builder.uniqueId = AppUtil.getAndroidId(context);
        builder.deviceModel = Build.MODEL;
        // Version, build number and channel are read from UTAppInfoModule at call time, so those
        // static fields must be filled before init runs.
        builder.appVersion = UTAppInfoModule.versionName;
        builder.buildNumber = String.valueOf(UTAppInfoModule.versionId);
        // The version type stays "release" in every build; only debugMode below follows whether
        // this is a debug build.
        builder.appVersionType = "release";
        builder.appChannel = String.valueOf(UTAppInfoModule.channelId);
        builder.logLevel = BuglyLogLevel.LEVEL_DEBUG;
        builder.enableAllThreadStackCrash = true;
        builder.enableAllThreadStackAnr = true;
        builder.enableCrashProtect = true;

        builder.debugMode = AppUtil.isDebugVersion(context);
        builder.setCrashHandleListener(new BuglyCrashHandleListener());
        builder.setUploadHandleListener(new BuglyUploadHandleListener());
        Bugly.init(context, builder);
    }
}
