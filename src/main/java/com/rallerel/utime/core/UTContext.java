/*
 * Keeps one process-wide Context, set by the first initialization call; later calls are ignored,
 * and getInstance returns null until the first call.
 */
package com.rallerel.utime.core;

import android.content.Context;

public final class UTContext {

    private final Context mContext;
    private static UTContext mUTContext;

    private UTContext(Context context) {
        mContext = context;
    }

    public static void initialization(Context context) {
        if (mUTContext == null) {
            mUTContext = new UTContext(context);
        }
    }

    public static UTContext getInstance() {
        return mUTContext;
    }

    public Context getContext() {
        return mContext;
    }
}
