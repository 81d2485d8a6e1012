/*
 * Service that starts the core. onCreate sets up the shared context, the system-broadcast receiver
 * and the message router, then the notification, HTTP, OSS, device, connection and upload
 * managers. onDestroy unregisters the receiver and calls the connection manager's onDestroy.
 * Binding is not supported.
 */
package com.rallerel.utime.core;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.rallerel.utime.aliyun.oss.OssManager;
import com.rallerel.utime.camera.UTManageDevice;
import com.rallerel.utime.camera.UtPhotoUploadManager;
import com.rallerel.utime.core.connect.UTManageConnect;
import com.rallerel.utime.http.OkHttp3Manager;
import com.rallerel.utime.utils.UTLog;

public class UTService extends Service {

    private static UTBroadcastReceivers mBroadcastReceivers;

    @Override
    public void onCreate() {
        UTLog.i("UTService.onCreate");
        super.onCreate();
        // UTContext, UTMessage and UTNotificationManager build their instance only on the first
        // call, so a service created later keeps the objects built with the first one.
        UTContext.initialization(this);
        initializationBroadcastReceivers();
        // UTMessage binds its handlers to this thread's looper, which is the main thread during
        // Service.onCreate.
        UTMessage.initialization();
        UTNotificationManager.initialization(this);
        OkHttp3Manager.initialization();
        OssManager.initialization(this);
        UTManageDevice.initialization();
        // The connection manager is given this service, and onDestroy later tears it down.
        UTManageConnect.initialization(this);
        UtPhotoUploadManager.initialization();
    }

    private void initializationBroadcastReceivers() {
        UTLog.i("initializationBroadcastReceivers");
        // The field is static, so the receiver is registered once per service instance: onDestroy
        // unregisters it and clears the field, and the next instance registers it again.
        if (mBroadcastReceivers != null) return;
        IntentFilter intentFilter = new IntentFilter();
        for (String action : UTConfig.App.REGISTER_APP_BROADCAST_LIST) {
            intentFilter.addAction(action);
        }
        mBroadcastReceivers = new UTBroadcastReceivers();
        this.registerReceiver(mBroadcastReceivers, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (mBroadcastReceivers != null) {
            this.unregisterReceiver(mBroadcastReceivers);
            mBroadcastReceivers = null;
        }
        // Removes the foreground notification, if there is one.
        stopForeground(true);
        UTManageConnect utManageConnect = UTManageConnect.getInstance();
        utManageConnect.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

}
