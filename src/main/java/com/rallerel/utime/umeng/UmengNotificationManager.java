/*
 * Connects push notifications to the app: a clicked notification with a custom action and a
 * received custom message are both turned into an app custom event and sent through MainMessage.
 * Both handlers post that work to one static Handler, so handleCustomMsg runs on a single looper
 * thread, one message at a time in arrival order. The remaining overrides defer to the library's
 * default behaviour.
 */
package com.rallerel.utime.umeng;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengNotificationManager {
    /**
     * Records the click before parsing, so it is tracked even when the payload then fails to
     * parse.
     */
    private static void handleCustomMsg(UMessage msg) {
        UTrack.getInstance().trackMsgClick(msg);

        try {
            WritableMap data = Arguments.createMap();
            // The custom payload must be JSON with eventType and eventName. A missing key or bad
            // JSON is logged, and nothing reaches the app.
            JSONObject info = new JSONObject(msg.getCustom());
            data.putString("eventType", info.getString("eventType"));
            data.putString("eventName", info.getString("eventName"));
            WritableMap param = Arguments.createMap();
            // Each extra key and value is copied as a string into eventParams; with no extras the
            // map stays empty.
            msg.getExtra().forEach(param::putString);
            data.putMap("eventParams", param);
            // The app receives a SYS message whose data holds eventType, eventName and the
            // eventParams map.
            MainMessage.getInstance().sendMessage(
                    MainMessage.MessageWhat.SYS, MainMessage.MessageType.SYS_APP_CUSTOM_EVENT, data
            );
        } catch (JSONException e) {
            MainLog.getInstance().e("PUSH", "handleCustomMsg", e);
        }
    }

    public static class ClickHandler extends UmengNotificationClickHandler {

        @Override
        public void launchApp(Context context, UMessage msg) {
            super.launchApp(context, msg);
        }

        @Override
        public void openUrl(Context context, UMessage msg) {
            super.openUrl(context, msg);
        }

        @Override
        public void openActivity(Context context, UMessage msg) {
            super.openActivity(context, msg);
        }

        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
            HANDLER.post(() -> handleCustomMsg(msg));
        }
    }

    public static class ReceiveHandler extends UmengMessageHandler {

        @Override
        public void dealWithNotificationMessage(Context context, UMessage msg) {
            super.dealWithNotificationMessage(context, msg);
        }

        @Override
        public void dealWithCustomMessage(Context context, UMessage msg) {
            HANDLER.post(() -> handleCustomMsg(msg));
        }

        @Override
        public Notification getNotification(Context context, UMessage msg) {
            return super.getNotification(context, msg);
        }
    }

    /**
     * Bound to the looper of the thread that first loads this class; every posted handleCustomMsg
     * call runs there.
     */
    private static final Handler HANDLER = new Handler(Looper.myLooper());
}
