/*
 * Logs each activity lifecycle step through MainLog.save as a LogMap typed
 * MainActivityLifecycleCallbacks, except the resume step, which reads the USB intent extra
 * instead. Every entry reaches logcat. It reaches JS and the server only if that type was added
 * with MainLog.addTypes, since the default set holds CLIENT_USER_BEHAVIOR alone.
 */
package com.rallerel.utime;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MainActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public static long lastScan = 0;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // getInstance creates MainLog on first use, so these calls work before any explicit
        // MainLog.init.
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivityCreated"));
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivityStarted"));
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // TextUtils.equals accepts a null extra, so an intent without USB matches neither branch
        // instead of throwing.
        if (TextUtils.equals(activity.getIntent().getStringExtra("USB"), "Connected")) {

        } else if (TextUtils.equals(activity.getIntent().getStringExtra("USB"), "Disconnected")) {

        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivityPaused"));
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivityStopped"));
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivitySaveInstanceState"));
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivityDestroyed"));
    }

    /**
     * The pre- and post-destroy callbacks are default interface methods that the platform invokes
     * only from API 29 onward.
     */
    @Override
    public void onActivityPreDestroyed(@NonNull Activity activity) {
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivityPreDestroyed"));
    }

    @Override
    public void onActivityPostDestroyed(@NonNull Activity activity) {
        MainLog.getInstance().save(new MainLog.LogMap("MainActivityLifecycleCallbacks", "onActivityPostDestroyed"));
    }
}
