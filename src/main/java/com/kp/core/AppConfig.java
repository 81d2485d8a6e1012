/*
 * Groups fixed settings as nested constant interfaces: limits and a file-suffix check for picking
 * album photos, the STS init service path, and the settings for the Wifi camera's hotspot action
 * and FTP server.
 */
package com.kp.core;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public interface AppConfig {

    boolean IS_DEBUG_VERSION = true;

    interface Album {
        int UPLOAD_LIMIT = 1; // 一次最多选择上传图片数量
        int UPLOAD_MAX_LENGTH = 50 * 1024 * 1024; // 最大上传文件大小，50M
        List<String> SUPPORTED_FORMAT_LIST = Arrays.asList("JPG", "JPEG", "HEIC", "HEIF", "PNG", "WEBP"); // 支持的文件后缀名

        /**
         * Matches only on the uppercased end of the name, so "a.jpeg" passes and "myjpg" with no
         * dot passes too. A null fileName throws NullPointerException.
         */
        static boolean isSupportedFormat(String fileName) {
            return SUPPORTED_FORMAT_LIST.stream().anyMatch(e -> fileName.toUpperCase(Locale.ROOT).endsWith(e));
        }
    }

    interface Oss {
        String STS_SERVER = "my_utime/oss/init"; // sts初始化服务地址
    }


    /**
     * Wifi相机配置
     */
    interface Wifi {

        String AP_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED"; // Ap热点变化action
        int FTP_MAX_LOGINS = 5; // Ftp服务器的最大登录数量
        int FTP_PORT = 6666; // 服务端口
        String FTP_NAME = "kp"; // 服务登陆账号
        String FTP_PASSWORD = "kp"; // 服务登录密码
    }
}
