/*
 * Turns a tap on the camera notification into an RN message. The click action is sent through
 * UTMessage on the RN channel with payload 1 and reaches UTCameraModule.handleMessageEvent; any
 * other action is only logged.
 */
package com.rallerel.utime.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallerel.utime.utils.UTLog;

public class UTNotificationReceiver extends BroadcastReceiver {

    /**
     * Package-private so that UTNotificationManager can set the same action on the click intent.
     */
    static final String RN_ON_CAMERA_NOTIFICATION_CLICK = "RN_ON_CAMERA_NOTIFICATION_CLICK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UTLog.i("UTNotificationReceiver onReceive action=" + action + " intent=" + intent);
        switch (action) {
            case RN_ON_CAMERA_NOTIFICATION_CLICK -> {
                UTMessage.getInstance().sendMessageEvent(
                    UTMessage.MessageWhat.RN,
                    UTMessageType.RN_ON_CAMERA_NOTIFICATION_CLICK,
                    1
                );
            }
        }

    }
}
