/*
 * Enumerates upload categories, each pairing a String.format path template with a domain prefix
 * string, and getInstance resolves a category from its constant name. Album, gather and user
 * templates have four %s slots, while PREVIEW_ORIGIN, PREVIEW_BEAUTIFUL and TEMP have three, so
 * callers must supply as many arguments as the chosen template has slots.
 */
package com.kp.core.aliyun;

import java.util.Arrays;

public enum FileUse {
    /**
     * 相册原片
     */
    ALBUM_ORIGIN("/%s/album/%s/origin/%s.%s", ""),
    /**
     * 相册压缩片
     */
    ALBUM_COMPRESS("/%s/album/%s/compress/%s.%s", "https://images.example/"),
    /**
     * 相册美片
     */
    ALBUM_BEAUTIFUL("/%s/album/%s/beautiful/%s.%s", "https://images.example/"),
    /**
     * 相册精修图
     */
    ALBUM_MANUAL("/%s/album/%s/manual/%s.%s", "https://cdn.example/"),
    /**
     * 相册压缩包
     */
    ALBUM_ZIP("/%s/album/%s/zip/%s.%s", ""),
    /**
     * 相册人脸裁剪照片
     */
    ALBUM_FACES("/%s/album/%s/faces/%s.%s", "https://cdn.example/"),
    /**
     * 相册封面照
     */
    ALBUM_BANNER("/%s/album/%s/config/banner/%s.%s", "https://cdn.example/"),
    /**
     * 相册截图
     */
    ALBUM_CARD("/%s/album/%s/config/card/%s.%s", "https://cdn.example/"),
    /**
     * 相册分享
     */
    ALBUM_SHARE("/%s/album/%s/config/share/%s.%s", "https://cdn.example/"),
    /**
     * 相册配置截屏
     */
    ALBUM_SCREEN("/%s/album/%s/config/screen/%s.%s", "https://cdn.example/"),
    /**
     * 相册水印
     */
    ALBUM_WATERMARK("/%s/album/%s/config/watermark/%s.%s", "https://cdn.example/"),
    ALBUM_SEARCH_FACE("/%s/album/%s/config/searchface/%s.%s", "https://cdn.example/"),
    /**
     * 预览原片
     */
    PREVIEW_ORIGIN("/%s/preview/origin/%s.%s", "https://cdn.example/"),
    /**
     * 预览美片
     */
    PREVIEW_BEAUTIFUL("/%s/preview/beautiful/%s.%s", "https://cdn.example/"),
    /**
     * 临时文件
     */
    TEMP("/%s/temp/%s.%s", "https://cdn.example/"),
    /**
     * 合辑封面
     */
    GATHER_BANNER("/%s/albumgather/%s/config/banner/%s.%s", "https://cdn.example/"),
    /**
     * 合辑分享
     */
    GATHER_SHARE("/%s/albumgather/%s/config/share/%s.%s", "https://cdn.example/"),
    /**
     * 合辑截屏
     */
    GATHER_SCREEN("/%s/albumgather/%s/config/screen/%s.%s", "https://cdn.example/"),
    /**
     * 用户头像
     */
    USER_AVATAR("/%s/user/%s/avatar/%s.%s", "https://cdn.example/"),


    USER_FEEDBACK("/%s/user/%s/feedback/%s.%s", "https://cdn.example/"),


    /**
     * The lone semicolon ends the constant list so the constructor and fields can follow.
     */
    ;


    FileUse(String path, String domain) {
        this.path = path;
        this.domain = domain;
    }

    private final String path;

    /**
     * Empty for ALBUM_ORIGIN and ALBUM_ZIP; every other constant carries a non-empty prefix.
     */
    private final String domain;

    public String getPath() {
        return path;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Scans values() for the exact, case-sensitive constant name and returns null when nothing
     * matches; a null name throws NullPointerException at name.equals. For example "TEMP" yields
     * TEMP but "temp" yields null.
     */
    public static FileUse getInstance(String name) {
        return Arrays.stream(FileUse.values()).filter(f -> name.equals(f.name())).findFirst().orElse(null);
    }


}
