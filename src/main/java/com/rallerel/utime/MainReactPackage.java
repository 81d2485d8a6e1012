/*
 * Supplies React Native with this app's native modules and no view managers. createNativeModules
 * builds four modules, three through their static initialize and one by constructor, and only then
 * initializes CommonUtil with the same context.
 */
package com.rallerel.utime;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.kp.core.util.CommonUtil;
import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.rn.UTBuglyModule;
import com.rallerel.utime.rn.UTUploadModule;
import com.rallerel.utime.rn.UTWeixinModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(@NonNull final ReactApplicationContext reactApplicationContext) {
        final List<NativeModule> modules = new ArrayList<>();
        modules.add(UTAppInfoModule.initialize(reactApplicationContext));
        modules.add(UTWeixinModule.initialize(reactApplicationContext));
        modules.add(UTUploadModule.initialize(reactApplicationContext));
        modules.add(new UTBuglyModule(reactApplicationContext));
        // Runs as a side effect every time React asks this package for modules.
        CommonUtil.initialize(reactApplicationContext);
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
