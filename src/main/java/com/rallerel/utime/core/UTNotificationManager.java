/*
 * Posts and cancels the system notification shown while a camera is connected. The constructor
 * creates a high-importance channel. onCameraConnected builds a notification whose tap sends a
 * broadcast to UTNotificationReceiver and records its id, so onCameraDisconnected can cancel it.
 */
package com.rallerel.utime.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.rallerel.utime.R;
import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.utils.ImageUtil;
import com.rallerel.utime.utils.UTLog;

public class UTNotificationManager {

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    // id of the connection notification last posted, which a disconnect cancels
    private int mNotificationId;
    private static UTNotificationManager mUTNotificationManager;
    private static final String CHANNEL_ID = "com.rallerel.utime.camera";
    public static final String CHANNEL_NAME = "相机连接";
    private static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    private UTNotificationManager(Context context) {
        mContext = context;
        // The channel is created before any notify call because on Android 8 and later a
        // notification posted to a channel that does not exist is not shown.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);
        mNotificationManager = notificationManager;
    }

    public static void initialization(Context context) {
        UTLog.i("UTNotificationManager.initialization");
        if (mUTNotificationManager == null) {
            mUTNotificationManager = new UTNotificationManager(context);
        }
    }

    public static UTNotificationManager getInstance() {
        return mUTNotificationManager;
    }

    public void onCameraConnected(UTDeviceBase utDeviceBase) {
        // The id is the last three decimal digits of the current time in milliseconds: a time
        // ending in 1234 gives 234, so the id always falls in 0..999.
        int notificationId = (int) (System.currentTimeMillis() % 1000);
        mNotificationId = notificationId;
        // 设置通知点击事件
        Intent resultIntent = new Intent(mContext, UTNotificationReceiver.class);
        resultIntent.setAction(UTNotificationReceiver.RN_ON_CAMERA_NOTIFICATION_CLICK);
        resultIntent.putExtra(NOTIFICATION_TYPE, notificationId);
        // The id also serves as the request code, so each id gets its own PendingIntent; when a
        // code repeats, FLAG_UPDATE_CURRENT refreshes the extra.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(mContext, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 下载通知大图标，失败时使用应用图标
        String photoUrl = "https://media.example/user/compress/202202/0zv7nx7365521963461.jpg";
        Bitmap bitmap = ImageUtil.downloadPhoto(photoUrl);
        // When ImageUtil.downloadPhoto returns null, the app logo is used instead, so the large
        // icon is always set.
        if (bitmap == null){
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.logo);
        }
        // 推送通知
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID).setSmallIcon(R.mipmap.logo).setLargeIcon(bitmap).setContentTitle("正在编辑[1]").setContentText("您已连接至[233333333]").setContentIntent(resultPendingIntent).setWhen(System.currentTimeMillis()).build();
        // Posting under an id already showing replaces that notification.
        mNotificationManager.notify(notificationId, notification);
    }

    public void onCameraDisconnected() {
        // Cancels the id recorded by the latest onCameraConnected; before any connect, the field
        // is still 0.
        mNotificationManager.cancel(mNotificationId);
    }
}
