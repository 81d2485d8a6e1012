/*
 * Application object that holds the app-wide context and the React Native host. onCreate stores
 * the application context for static getContext callers, configures app utilities and HTTP, starts
 * MainService and registers handlers for push messages and notification clicks. The host loads the
 * JS bundle's "index" module, registers one package, and enables developer support only in debug
 * builds.
 */
package com.rallerel.utime;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.rallerel.utime.http.OkHttp3Manager;
import com.rallerel.utime.umeng.UmengNotificationManager;
import com.rallerel.utime.util.AppUtil;
import com.umeng.message.PushAgent;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private static Context context;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Only MainReactPackage's native modules are registered with the bridge.
            return Collections.singletonList(new MainReactPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    /**
     * The application context; null before onCreate.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the calls below, so that any of them that reaches getContext gets a non-null
        // context.
        context = getApplicationContext();
        AppUtil.configure(this);
        OkHttp3Manager.initialize();
        registerActivityLifecycleCallbacks(new MainActivityLifecycleCallbacks());
        startService(new Intent(this, MainService.class));

        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.setMessageHandler(new UmengNotificationManager.ReceiveHandler());
        pushAgent.setNotificationClickHandler(new UmengNotificationManager.ClickHandler());
    }
}
