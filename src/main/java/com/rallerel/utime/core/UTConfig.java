/*
 * Holds compile-time constants shared across the core: the broadcast actions the service listens
 * for, the camera connection types, a transfer timeout and the upload storage settings.
 */
package com.rallerel.utime.core;

import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.List;

public interface UTConfig {

    /**
     * APP 相关配置
     */
    interface App {
        String LOG_TAG = "UT_CORE";
        String WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
        String APP_MESSAGE_EVENT_BROADCAST = "COM.UTIME.APP_MESSAGE_EVENT_BROADCAST";
        // app版本
        int VERSION = 1000;
        // 测试版本开关
        boolean IS_DEBUG_VERSION = true;
        // 日志 向 RN 发送开关
        boolean SEND_TO_RN = IS_DEBUG_VERSION;
        /**
         * Feeds both UTService's IntentFilter and the action check in
         * UTBroadcastReceivers.onReceive, so an action added here is both registered and
         * forwarded. Arrays.asList gives a fixed-size list, so nothing can be added to it at
         * runtime.
         */
        List<String> REGISTER_APP_BROADCAST_LIST = Arrays.asList(
            UsbManager.ACTION_USB_DEVICE_ATTACHED,
            UsbManager.ACTION_USB_DEVICE_DETACHED,
            ConnectivityManager.CONNECTIVITY_ACTION,
            WIFI_AP_STATE_CHANGED,
            APP_MESSAGE_EVENT_BROADCAST
        );
    }

    /**
     * 相机相关配置
     */
    interface Camera {
        /**
         * 相机连接方式
         */
        enum ConnectType {
            /**
             * value is a separate numeric code, 1 for USB and 2 for WIFI, and not the ordinal.
             */
            USB(1), WIFI(2);
            public final int value;

            ConnectType(int value) {
                this.value = value;
            }

            public static ConnectType getInstance(String name) {
                // Matches the exact, case-sensitive constant name: "USB" gives USB, while "usb" or
                // null gives null.
                return Arrays.stream(ConnectType.values()).filter(connectType -> connectType.name().equals(name)).findFirst().orElse(null);
            }
        }

        // 传输数据超时时间
        int TRANSFER_TIMEOUT = 30 * 1000;
    }

    /**
     * OSS 相关配置
     */
    interface Oss {
        // OSS ENDPOINT
        String OSS_ENDPOINT = "https://oss-cn-shanghai.aliyuncs.com";
        // OSS BUCKET
        String BUCKET = "YOUR_OSS_BUCKET";
        // OSS STS 服务器地址
        String STS_SERVER = "https://api.photo-upload.example/my/my_upload/upload/oss?fileUse=USER";
    }
}
