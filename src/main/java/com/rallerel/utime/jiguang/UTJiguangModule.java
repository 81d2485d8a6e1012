/*
 * Exposes the JPush SDK to React Native JavaScript as the native module UTJiguang: each bridge
 * method forwards to a static JPushInterface call using the React application context kept from
 * construction, and isPushStopped answers through a callback since these bridge methods are void.
 */
package com.rallerel.utime.jiguang;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.rallerel.utime.utils.AppUtil;

public class UTJiguangModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext context;

  public UTJiguangModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  @ReactMethod
  public void init() {
    // Grants collection consent before starting the SDK, then tags it with the manifest's
    // CHANNEL_NAME, which is null when that key is missing.
    JCollectionAuth.setAuth(this.context, true);
    JPushInterface.init(this.context);
    JPushInterface.setChannel(this.context, AppUtil.getChannelName(this.context));
  }

  @ReactMethod
  public void isPushStopped(Callback callback) {
    callback.invoke(JPushInterface.isPushStopped(this.context));
  }

  @ReactMethod
  public void resumePush() {
    JPushInterface.resumePush(this.context);
  }

  @ReactMethod
  public void stopPush() {
    JPushInterface.stopPush(this.context);
  }

  @ReactMethod
  public void setAlias(String alias) {
    // The sequence number is the clock's milliseconds modulo 1000, so always 0 to 999; for example
    // 5432123 ms gives 123.
    JPushInterface.setAlias(this.context, (int) (System.currentTimeMillis() % 1000), alias);
  }

  @ReactMethod
  public void deleteAlias() {
    JPushInterface.deleteAlias(this.context, (int) (System.currentTimeMillis() % 1000));
  }

  @ReactMethod
  public void setBadgeNumber(int badgeNumber) {
    JPushInterface.setBadgeNumber(this.context, badgeNumber);
  }

  @Override
  public String getName() {
    return "UTJiguang";
  }

}
