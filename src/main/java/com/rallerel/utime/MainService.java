/*
 * A background service whose onCreate sets up MainMessage and registers the USB attach and detach
 * receiver. It also starts a 500 ms polling loop on the main looper that turns UsbPtpService's
 * permission flag into a call to onUsbAttached, and onDestroy stops that loop. onBind returns
 * null, so clients cannot bind, and each lifecycle step is logged through MainLog.
 */
package com.rallerel.utime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.kp.core.usb.UsbBroadcastReceiver;
import com.kp.core.usb.UsbPtpService;

public class MainService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The flag is cleared before onUsbAttached so that the next tick does not request again. If
     * lastRequestPermissionTimer lies 300 ms back, the tick skips; one tick later the gap is 800
     * ms and it fires.
     */
    private final Runnable usbPermissionCheck = new Runnable() {
        @Override
        public void run() {
            if (UsbPtpService.needRequestPermission
                    && System.currentTimeMillis() - UsbPtpService.lastRequestPermissionTimer >= 500) {
                UsbPtpService.needRequestPermission = false;
                UsbPtpService.onUsbAttached(MainService.this);
            }
            // Reposts itself every time, so the loop ends only through removeCallbacks in
            // onDestroy.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate() {
        // Can run before MainMessage.initialize because i never posts to MainMessage.
        MainLog.getInstance().i("MainService", "onCreate.begin");
        super.onCreate();
        MainMessage.initialize();

        // USB cameras: UsbBroadcastReceiver flags a new device, as UsbPtpService.startUSBConnect
        // does for one already attached; the flag is taken up here, once it has settled, and
        // leads to the permission request of UsbPtpService.onUsbAttached.
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(new UsbBroadcastReceiver(), usbFilter, Context.RECEIVER_EXPORTED);
        // Called directly so the first check happens now rather than 500 ms later.
        usbPermissionCheck.run();

        MainLog.getInstance().i("MainService", "onCreate.successful");
    }

    private void initWifiBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    }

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
        handler.removeCallbacks(usbPermissionCheck);
        super.onDestroy();
        MainLog.getInstance().i("MainService", "onDestroy.end");
    }
}
