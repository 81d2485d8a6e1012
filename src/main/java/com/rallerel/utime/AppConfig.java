/*
 * Holds compile-time constants grouped by feature: the hotspot broadcast action, FTP login
 * settings, an OSS token path, and album upload limits and formats.
 */
package com.rallerel.utime;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public interface AppConfig {
    boolean IS_DEBUG_VERSION = true;
    interface Wifi {
        String AP_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
        String FTP_NAME = "kp";
        String FTP_PASSWORD = "kp";
        int FTP_PORT = 6666;
        int FTP_MAX_LOGINS = 5;
    }
    interface Oss {
        String STS_SERVER = "my_utime/oss/init";
    }
    interface Album {
        /**
         * 图片上传队列默认数量
         **/
        int UPLOAD_LIMIT = 1;

        /**
         * 图片原图大小最大限制
         **/
        int UPLOAD_MAX_LENGTH = 50 * 1024 * 1024;

        /**
         * 支持的图片格式
         */
        List<String> SUPPORTED_FORMAT_LIST = Arrays.asList("JPG", "JPEG", "HEIC", "HEIF", "PNG", "WEBP");

        /**
         * Case-insensitive suffix match: a.heic becomes A.HEIC, which ends with HEIC and passes,
         * while a.gif fails. The name must be non-null.
         */
        static boolean isSupportedFormat(final String fileName) {
            return SUPPORTED_FORMAT_LIST.stream().anyMatch(e -> fileName.toUpperCase(Locale.ROOT).endsWith(e));
        }
    }
}
