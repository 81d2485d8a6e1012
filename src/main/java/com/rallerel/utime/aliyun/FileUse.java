/*
 * Enumerates the kinds of files stored in OSS, each pairing a String.format path template with a
 * domain string. The %s slots are left for callers to fill: most templates take four values ending
 * in an extension, while PREVIEW_ORIGIN, PREVIEW_BEAUTIFUL and TEMP take three, and
 * ALBUM_SCREEN_LOADING takes two with no extension. getInstance turns a constant name back into
 * its constant, and that same name() is what OssService sends as the fileUse request parameter.
 */
package com.rallerel.utime.aliyun;

import java.util.Arrays;

/**
 * 文件用途常量
 */
public enum FileUse {

    /**
     * 相册原图
     */
    ALBUM_ORIGIN("/%s/album/%s/origin/%s.%s", ""),

    /**
     * 相册缩略图
     */
    ALBUM_COMPRESS("/%s/album/%s/compress/%s.%s", "https://images.example/"),

    /**
     * 相册美化图
     */
    ALBUM_BEAUTIFUL("/%s/album/%s/beautiful/%s.%s", "https://images.example/"),

    /**
     * 相册人工处理图
     */
    ALBUM_MANUAL("/%s/album/%s/manual/%s.%s", "https://static.example/"),

    /**
     * 相册ZIP文件
     */
    ALBUM_ZIP("/%s/album/%s/zip/%s.%s", ""),

    /**
     * 相册人脸信息
     */
    ALBUM_FACES("/%s/album/%s/faces/%s.%s", "https://static.example/"),


    /**
     * 分享用途：相册轮播图片
     */
    ALBUM_BANNER("/%s/album/%s/config/banner/%s.%s", "https://static.example/"),

    /**
     * 分享用途：相册卡片配图
     */
    ALBUM_CARD("/%s/album/%s/config/card/%s.%s", "https://static.example/"),

    /**
     * 分享用途：相册二维码分享背景
     */
    ALBUM_SHARE("/%s/album/%s/config/share/%s.%s", "https://static.example/"),

    /**
     * 分享用途：相册电子相框背景
     */
    ALBUM_SCREEN("/%s/album/%s/config/screen/%s.%s", "https://static.example/"),

    /**
     * 分享用途：相册水印照片
     */
    ALBUM_WATERMARK("/%s/album/%s/config/watermark/%s.%s", "https://static.example/"),

    /**
     * 分享用途：相册人脸搜索照片
     */
    ALBUM_SEARCH_FACE("/%s/album/%s/config/searchface/%s.%s", "https://static.example/"),

    /**
     * 预览图片原图
     */
    PREVIEW_ORIGIN("/%s/preview/origin/%s.%s", "https://static.example/"),

    /**
     * 预览图片美化图
     */
    PREVIEW_BEAUTIFUL("/%s/preview/beautiful/%s.%s", "https://static.example/"),

    /**
     * 用户临时上传文件
     */
    TEMP("/%s/temp/%s.%s", "https://static.example/"),

    /**
     * 合辑用途：合辑集合配图
     */
    GATHER_BANNER("/%s/albumgather/%s/config/banner/%s.%s", "https://static.example/"),

    /**
     * 合辑用途：合辑二维码分享背景
     */
    GATHER_SHARE("/%s/albumgather/%s/config/share/%s.%s", "https://static.example/"),

    /**
     * 合辑用途：合辑电子相框背景
     */
    GATHER_SCREEN("/%s/albumgather/%s/config/screen/%s.%s", "https://static.example/"),

    /**
     * 用户头像
     */
    USER_AVATAR("/%s/user/%s/avatar/%s.%s", "https://static.example/"),

    /**
     * 用户意见反馈图片
     */
    USER_FEEDBACK("/%s/user/%s/feedback/%s.%s", "https://static.example/"),

    /**
     * 电子相框加载配图
     */
    ALBUM_SCREEN_LOADING("%s/album/%s/config/banner_loading", "https://static.example/"),

    /**
     * The lone semicolon ends the constant list, so a new constant can be added after the last
     * comma without touching this line.
     */
    ;

    /**
     * 文件路径
     */
    private final String path;

    /**
     * 文件在OSS上的域名
     */
    private final String domain;

    FileUse(String path, String domain) {
        this.path = path;
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    /**
     * Some constants, such as ALBUM_ORIGIN and ALBUM_ZIP, carry an empty domain, so callers get ""
     * rather than null.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Looks a constant up by exact, case-sensitive name: "TEMP" gives TEMP, "temp" or an unknown
     * name gives null, and a null argument throws NullPointerException because equals is called on
     * it.
     */
    public static FileUse getInstance(String fileUse) {
        return Arrays.stream(FileUse.values()).filter(use -> fileUse.equals(use.name())).findFirst().orElse(null);
    }
}
