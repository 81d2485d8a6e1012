/*
 * Abstract base for one camera connection transport. It keeps the connect type and Android context
 * given at construction. Subclasses supply startup, handling of system broadcasts and internal
 * message events, and teardown, and all but teardown return a UTResult.
 */
package com.rallerel.utime.core.connect;

import android.content.Context;
import android.content.Intent;

import com.rallerel.utime.camera.node.UTNodeMsg;
import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTResult;

public abstract class UTConnectBase {

    protected UTConfig.Camera.ConnectType connectType;

    protected Context mContext;

    public UTConnectBase(UTConfig.Camera.ConnectType connectType, Context context) {
        this.connectType = connectType;
        this.mContext = context;
    }

    public UTConfig.Camera.ConnectType getConnectType() {
        return connectType;
    }

    public abstract UTResult initialization();

    public abstract UTResult handleSysBroadcast(Intent intent);
    public abstract UTResult handleMessageEvent(UTNodeMsg msg);

    public abstract void onDestroy();

}
