package com.rallerel.utime.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.rallerel.utime.rn.UTWeixinModule;

/**
 * WeChat answers the app (login, share, mini program) by starting this activity; the answer goes
 * to UTWeixinModule.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UTWeixinModule module = UTWeixinModule.getInstance();
        if (module != null) {
            module.handleIntent(getIntent());
        }
        finish();
    }
}
