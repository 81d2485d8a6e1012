package com.rallerel.utime;

import com.facebook.react.ReactActivity;

/**
 * The one screen: React Native renders the JS app's root component in it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
