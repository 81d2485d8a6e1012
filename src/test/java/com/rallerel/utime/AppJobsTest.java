/*
 * Plays calls into UTAppInfo and UTBugly through AppHost and checks preferences, static module
 * fields, events, server logs, crash report lines and album cache files. Setup calls getConstants
 * before every test.
 */
package com.rallerel.utime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kp.core.usb.UsbPtpService;
import com.rallerel.utime.rn.UTAppInfoModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import host.AppHost;

/** The app's own jobs through the modules as MainReactPackage creates them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(null);
        host.play("UTAppInfo.getConstants []");
    }

    /**
     * Returns the resolved value as it is, a JSON object, string or boolean depending on the call;
     * callers cast it.
     */
    private Object resolved(String call) {
        return host.last("resolve", call).opt("value");
    }

    @Test
    public void appPreferencesFollowUpdateIgnoreAgreementAndLaunch() throws Exception {
        host.play("UTAppInfo.onUpdateIgnored []");
        host.play("UTAppInfo.onAppLaunched []");
        host.play("UTAppInfo.onUserAgreement []");
        host.play("UTAppInfo.getAppPreferences []");
        JSONObject prefs = (JSONObject) resolved("UTAppInfo.getAppPreferences");
        assertTrue(prefs.getBoolean("isUpdateIgnored"));
        assertTrue(prefs.getBoolean("isLaunched"));
        // 76 is the versionId that getConstants reports, so agreeing stores the current version.
        assertEquals(76, prefs.getInt("agreementVersion"));
        host.play("UTAppInfo.checkManageOverlayPermission []");
        // The overlay permission check resolves a plain boolean, false under Robolectric.
        assertEquals(false, resolved("UTAppInfo.checkManageOverlayPermission"));
    }

    @Test
    public void loginAndLogoutChangeTokenAndHttpSettings() throws Exception {
        // Login stores the token in preferences and the URL in the static UTAppInfoModule.appUrl;
        // logout clears both the preference, which reads back as JSON null, and the static token.
        host.play("UTAppInfo.onServerLogin [\"http://127.0.0.1:1/my/\", \"t-1\", \"u-1\", true]");
        host.play("UTAppInfo.getAppPreferences []");
        assertEquals("t-1", ((JSONObject) resolved("UTAppInfo.getAppPreferences")).getString("token"));
        assertEquals("http://127.0.0.1:1/my/", UTAppInfoModule.appUrl);
        host.play("UTAppInfo.onUserLogout []");
        host.play("UTAppInfo.getAppPreferences []");
        assertTrue(((JSONObject) resolved("UTAppInfo.getAppPreferences")).isNull("token"));
        assertNull(UTAppInfoModule.token);
    }

    @Test
    public void behaviourLogsReachJsAndTheServerAndOtherLogsDoNot() throws Exception {
        host.play("appServer t-1");
        host.play("UTAppInfo.onServerLogin [\"$appUrl\", \"t-1\", \"u-1\", false]");
        host.play("UTAppInfo.submitLogToServer [\"DEBUG\", \"quiet\", {}]");
        host.play("UTAppInfo.submitLogToServer [\"CLIENT_USER_BEHAVIOR\", \"tap\", {\"albumId\": \"7\"}]");
        // The event and the server log travel separately, so the wait covers both; the DEBUG entry
        // sent first produces neither, which the counts of one below check.
        host.waitFor(() -> host.last("event", "onDebugLogNotify") != null && !host.appServer.logs.isEmpty());
        JSONObject event = host.last("event", "onDebugLogNotify").getJSONObject("data");
        assertEquals("tap", event.getString("info"));
        assertEquals("7", event.getJSONObject("msg").getString("albumId"));
        assertEquals(1, host.output.stream().filter(l -> "onDebugLogNotify".equals(l.optString("name"))).count());
        JSONObject log = host.appServer.logs.get(0);
        assertEquals("CLIENT_USER_BEHAVIOR", log.getString("keyword"));
        assertEquals("7", log.getString("albumId"));
        // The server content ends with the LogMap text built from keyword, info and the albumId
        // field.
        assertTrue(log.getString("content").endsWith(new MainLog.LogMap("CLIENT_USER_BEHAVIOR", "tap").put("albumId", "7").toString()));
        assertEquals(1, host.appServer.logs.size());
    }

    @Test
    public void crashReportsReachBuglyAfterAgreement() throws Exception {
        // Crash reports are appended to this file as one JSON object per line.
        File reports = new File(host.app.getFilesDir(), "bugly/reports.jsonl");
        host.play("UTAppInfo.onUserAgreement []");
        host.play("UTBugly.reportError [\"js\", \"undefined is not a function\", \"at App.js:1\"]");
        host.play("UTAppInfo.testCrash []");
        // Read straight after play: the second-to-last line is the JS error with the app's
        // versionName 5.5.4, and the last one names the org.json.JSONException from testCrash.
        List<String> lines = Files.readAllLines(reports.toPath(), StandardCharsets.UTF_8);
        JSONObject js = new JSONObject(lines.get(lines.size() - 2));
        assertEquals("undefined is not a function", js.getString("message"));
        assertEquals("5.5.4", js.getString("appVersion"));
        assertEquals("org.json.JSONException", new JSONObject(lines.get(lines.size() - 1)).getString("name"));
    }

    @Test
    public void routesTrackTheUsbPage() throws Exception {
        // inUsbPage is static and follows the latest route list: true with the USB page in it,
        // false once it's gone.
        host.play("UTAppInfo.newApiUpdateRoutes [[\"Home\", \"UploadPhotoFromCached-USB\"]]");
        assertTrue(UsbPtpService.inUsbPage);
        host.play("UTAppInfo.newApiUpdateRoutes [[\"Home\"]]");
        assertFalse(UsbPtpService.inUsbPage);
    }

    @Test
    public void phoneFilesAreCachedIntoTheAlbumAndCleared() throws Exception {
        File dir = new File(host.app.getCacheDir(), "pick");
        dir.mkdirs();
        Files.write(new File(dir, "A.JPG").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{1});
        String a = new File(dir, "A.JPG").getPath();
        // Four paths for album 9: A.JPG twice, a missing file and a text file. That gives two
        // successes including the repeat, one duplicate, two failures and one cached file.
        host.play("UTAppInfo.newApiCacheImageByPath [\"task-1\", [\"" + a + "\", \"" + a + "\", \"" + dir
                + "/missing.jpg\", \"" + dir + "/notes.txt\"], \"9\"]");
        host.waitFor(() -> host.last("event", "BATCH_CACHE") != null
                && host.last("event", "BATCH_CACHE").optJSONObject("data").optBoolean("complete"));
        JSONObject progress = host.last("event", "BATCH_CACHE").getJSONObject("data");
        assertTrue(progress.getBoolean("complete"));
        assertEquals(2, progress.getInt("successNum"));
        assertEquals(1, progress.getInt("duplicateNum"));
        assertEquals(2, progress.getInt("failNum"));
        host.play("UTAppInfo.newApiAlbumCacheDir [\"9\"]");
        File cache = new File((String) resolved("UTAppInfo.newApiAlbumCacheDir"));
        assertEquals(1, cache.list().length);
        // The source file is kept, so caching copies rather than moves.
        assertTrue(new File(a).exists());

        host.play("UTAppInfo.newApiClearAlbumCache [\"9\"]");
        // Clearing removes the album's cache folder itself, not just its files.
        assertFalse(cache.exists());
        host.play("UTAppInfo.newApiGetPhoneSpace []");
        // Phone space and the sqlite folder are read from the device, and are only checked to be
        // positive and to exist.
        assertTrue(((JSONObject) resolved("UTAppInfo.newApiGetPhoneSpace")).getDouble("totalSpace") > 0);
        host.play("UTAppInfo.getSqliteDir []");
        assertTrue(new File((String) resolved("UTAppInfo.getSqliteDir")).isDirectory());
    }
}
