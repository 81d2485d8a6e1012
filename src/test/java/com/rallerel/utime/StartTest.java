/*
 * Builds an AppHost and checks what starting the app sets up: MainApplication's context,
 * MainMessage, the four React modules in order, CameraHelper's static context, and the version
 * that getConstants reports.
 */
package com.rallerel.utime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.kp.core.CameraHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsItsServiceAndModules() throws Exception {
        AppHost host = new AppHost(null);
        assertSame(host.app, MainApplication.getContext());
        assertNotNull("MainService.onCreate initialises MainMessage", MainMessage.getInstance());
        // Comparing lists checks order as well as names, so the modules must appear in exactly
        // this order.
        assertEquals(Arrays.asList("UTAppInfo", "UTWeixin", "UTUpload", "UTBugly"), new ArrayList<>(host.modules.keySet()));
        assertSame(host.reactContext, CameraHelper.context);

        host.play("UTAppInfo.getConstants []");
        // The last output line holds the getConstants resolve.
        JSONObject constants = host.output.get(host.output.size() - 1).getJSONObject("value");
        assertEquals(76, constants.getInt("versionId"));
        assertEquals("5.5.4", constants.getString("versionName"));
    }
}
