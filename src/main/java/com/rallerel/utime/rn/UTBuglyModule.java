/*
 * Lets React Native JavaScript report errors to the Bugly crash reporter through the module name
 * UTBugly; initialize stores the last created instance for getInstance.
 */
package com.rallerel.utime.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.bugly.library.Bugly;

public class UTBuglyModule extends ReactContextBaseJavaModule {

    /** 本类单例对象 */
    private static UTBuglyModule utBuglyModule;

    /**
     * 构造方法
     */
    public UTBuglyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * 设置RN上下文、启动时调用初始化
     *
     * @param reactContext RN上下文
     */
    public static UTBuglyModule initialize(ReactApplicationContext reactContext) {
        utBuglyModule = new UTBuglyModule(reactContext);
        return utBuglyModule;
    }

    /**
     * 获取本类单例对象
     *
     * @return 本类单例对象
     */
    public static UTBuglyModule getInstance() {
        return utBuglyModule;
    }

    /**
     * 模块名称，提供给RN识别JS语言调用
     */
    @Override
    public String getName() {
        return "UTBugly";
    }

    /**
     * APP错误上报，上传错误
     */
    @ReactMethod
    public void reportError(String category, String message, String stack) {
        // Forwards category, message and stack unchanged; the leading 4 and trailing null are
        // constant arguments to Bugly.postException.
        Bugly.postException(4, category, message, stack, null);
    }

}
