/*
 * Holds the process-wide list of transports. initialization builds the singleton once, creating a
 * USB and a Wi-Fi transport by reflection and starting each. getInstance returns null until
 * initialization has run. onDestroy tears down every registered transport.
 */
package com.rallerel.utime.core.connect;

import android.content.Context;

import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.utils.UTLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class UTManageConnect {

    private static UTManageConnect mManageConnect = null;

    private final ArrayList<UTConnectBase> mSupportConnect = new ArrayList<>();

    private UTManageConnect(Context context) {
        registerConnect(context, UTConfig.Camera.ConnectType.USB, UTConnectUsb.class);
        registerConnect(context, UTConfig.Camera.ConnectType.WIFI, UTConnectWifi.class);
    }

    public static void initialization(Context context) {
        UTLog.i("UTManageConnect.initialization");
        // Later calls, even with another context, are ignored.
        if (null == mManageConnect) {
            mManageConnect = new UTManageConnect(context);
        }
    }

    public static UTManageConnect getInstance() {
        return mManageConnect;
    }

    /**
     * Uses the (ConnectType, Context) constructor that both transports declare. A transport whose
     * construction or startup throws is logged and left out, so the list may hold fewer than two
     * entries.
     */
    private void registerConnect(Context context, UTConfig.Camera.ConnectType connectType, Class<? extends UTConnectBase> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(UTConfig.Camera.ConnectType.class, Context.class);
            UTConnectBase connectBase = (UTConnectBase) constructor.newInstance(connectType, context);
            connectBase.initialization();
            mSupportConnect.add(connectBase);
        } catch (Exception ex) {
            UTLog.e(ex);
        }
    }

    public ArrayList<UTConnectBase> getSupportConnect() {
        return mSupportConnect;
    }

    public void onDestroy() {
        // Neither the list nor the singleton is cleared.
        mSupportConnect.forEach(UTConnectBase::onDestroy);
    }

}
