/*
 * Stand-in for the Umeng push SDK's agent. There is no push server: whoever plays the server
 * (the start command's "push" and "pushClick" lines, or a test) hands a message to deliver() or
 * click(), and the agent passes it to the handlers the app set, on the main thread as the SDK
 * does.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.clickHandler = handler;
    }

    /**
     * A message arrives from the push server.
     */
    public void deliver(UMessage msg) {
        new Handler(Looper.getMainLooper()).post(() -> messageHandler.handleMessage(context, msg));
    }

    /**
     * The user clicks the notification of a message.
     */
    public void click(UMessage msg) {
        new Handler(Looper.getMainLooper()).post(() -> clickHandler.handleMessage(context, msg));
    }
}
