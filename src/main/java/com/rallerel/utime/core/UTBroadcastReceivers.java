/*
 * Forwards selected system broadcasts to every supported connection. onReceive keeps only the
 * actions in UTConfig.App.REGISTER_APP_BROADCAST_LIST. It wraps each kept Intent in a Message
 * tagged Integer.MAX_VALUE and posts it to a handler, so the connections act on the broadcast
 * later, on the handler's looper, instead of inside onReceive.
 */
package com.rallerel.utime.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.rallerel.utime.core.connect.UTConnectBase;
import com.rallerel.utime.core.connect.UTManageConnect;
import com.rallerel.utime.utils.UTLog;

/**
 * 系统广播
 */
public class UTBroadcastReceivers extends BroadcastReceiver {

    /**
     * Bound to the looper of the thread that constructs the receiver, so that thread must have a
     * Looper.
     */
    private final Handler mSystemProcessHandler = new UTBroadcastHandle();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UTLog.i("UTBroadcastReceivers onReceive action=" + action + " intent=" + intent);
        // This check is needed because UTService builds its IntentFilter from the same list.
        if (UTConfig.App.REGISTER_APP_BROADCAST_LIST.contains(action)) {
            Message message = new Message();
            message.what = Integer.MAX_VALUE;
            message.obj = intent;
            mSystemProcessHandler.sendMessage(message);
        }
    }

    private static class UTBroadcastHandle extends Handler {

        UTBroadcastHandle() {
            super(Looper.myLooper());
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                // Only messages carrying the MAX_VALUE tag set in onReceive are handled.
                if (msg.what != Integer.MAX_VALUE) return;
                Intent intent = (Intent) msg.obj;
                UTManageConnect utManageConnect = UTManageConnect.getInstance();
                if (utManageConnect == null) return;
                for (UTConnectBase base : utManageConnect.getSupportConnect()) {
                    base.handleSysBroadcast(intent);
                }
            } catch (Exception e) {
                // If one connection throws, the loop ends here, so the connections after it never
                // get that broadcast.
                UTLog.e(e);
            }
        }
    }
}
