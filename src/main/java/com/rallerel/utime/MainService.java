package com.rallerel.utime;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class MainService extends Service {

    @Override
    public void onCreate() {
        // i() bypasses MainMessage, so logging before initialize() below works.
        MainLog.getInstance().i("MainService", "onCreate.begin");
        super.onCreate();
        // Service.onCreate runs on the main thread, so MainMessage's handlers bind to the main
        // Looper.
        MainMessage.initialize();

        MainLog.getInstance().i("MainService", "onCreate.successful");
    }

    private void initWifiBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    }

    /**
     * Binding is not supported, and bind requests receive no binder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        MainLog.getInstance().i("MainService", "onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainLog.getInstance().i("MainService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        MainLog.getInstance().i("MainService", "onDestroy.begin");
        super.onDestroy();
        MainLog.getInstance().i("MainService", "onDestroy.end");
    }
}
