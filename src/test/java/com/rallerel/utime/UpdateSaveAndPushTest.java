/*
 * Drives app update, gallery saving and push handling through AppHost. installApp resolves
 * DOWNLOADING or DOWNLOADED, reports progress as apkDownload events (100 when done, -1 on failure)
 * and then starts an install activity. Push commands reach JS as onAppCustomEvent.
 */
package com.rallerel.utime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.rallerel.utime.util.MD5Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import host.AppHost;

/** App update, saving an image to the gallery, and push messages, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSaveAndPushTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(null);
    }

    /**
     * Every apkDownload payload in arrival order; the last entry is the latest progress.
     */
    private List<Object> progress() {
        return host.output.stream().filter(l -> "apkDownload".equals(l.optString("name")))
                .map(l -> l.opt("data")).collect(Collectors.toList());
    }

    @Test
    public void appUpdateDownloadsChecksAndInstalls() throws Exception {
        File folder = new File(host.app.getCacheDir(), "site/pkg");
        folder.mkdirs();
        byte[] apk = new byte[1_000_000];
        apk[7] = 42;
        Files.write(new File(folder, "app.apk").toPath(), apk);
        // The MD5 is passed in upper-case hex, which installApp accepts.
        String md5 = MD5Util.getMD5String(apk).toUpperCase();
        // The file server serves the folder's parent, so the path pkg/app.apk names the file
        // written above.
        host.play("fileServer " + folder.getParent());

        host.play("UTAppInfo.installApp [\"pkg/app.apk\", \"" + md5 + "\"]");
        assertEquals("DOWNLOADING", host.last("resolve", "UTAppInfo.installApp").get("value"));
        host.waitFor(() -> !progress().isEmpty());
        // A second call while the first download runs also resolves DOWNLOADING, and no -1 appears
        // afterwards.
        host.play("UTAppInfo.installApp [\"pkg/app.apk\", \"" + md5 + "\"]");
        assertEquals("DOWNLOADING", host.last("resolve", "UTAppInfo.installApp").get("value"));
        // Once the download ends, the install starts as an activity: ACTION_VIEW on a content URI
        // from the app's provider.
        host.waitFor(() -> Shadows.shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(100, progress().get(progress().size() - 1));
        assertFalse("a second call while downloading starts no second download", progress().contains(-1));
        Intent install = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.rallerel.utime.provider/apk/app.apk", install.getData().toString());

        // With the APK cached, the call resolves DOWNLOADED and starts the install again;
        // getNextStartedActivity consumes that start, so the later null check sees only what the
        // bad-checksum call does.
        host.play("UTAppInfo.installApp [\"pkg/app.apk\", \"" + md5 + "\"]");
        assertEquals("a cached APK is reused", "DOWNLOADED", host.last("resolve", "UTAppInfo.installApp").get("value"));
        Shadows.shadowOf(host.app).getNextStartedActivity();

        // A checksum that doesn't match ends with progress -1 and no install started.
        host.play("UTAppInfo.installApp [\"pkg/app.apk\", \"0000\"]");
        host.waitFor(() -> progress().get(progress().size() - 1).equals(-1));
        assertEquals(-1, progress().get(progress().size() - 1));
        assertNull(Shadows.shadowOf(host.app).getNextStartedActivity());

        File kept = new File(host.app.getFilesDir(), "apk/app.apk");
        Files.write(kept.toPath(), apk);
        Files.write(new File(kept.getParent(), "old.apk").toPath(), new byte[]{1});
        // Keeps the downloaded APK whose MD5 matches and deletes the rest of the folder, here
        // old.apk; this finishes later, hence the wait.
        host.play("UTAppInfo.clearDownloadedApk [\"" + md5 + "\"]");
        host.waitFor(() -> kept.getParentFile().list().length == 1);
        assertEquals(1, kept.getParentFile().list().length);
        assertTrue(kept.exists());
    }

    @Test
    public void imagesAreSavedToTheGallery() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4 by 4 PNG passed as a base64 data URI.
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        host.play("UTUpload.downloadAsync [\"" + data + "\", {\"album\": \"Trips\", \"type\": \"photo\"}]");
        JSONObject saved = host.last("resolve", "UTUpload.downloadAsync");
        // The call resolves a content URI; if it doesn't, the assert message prints all output.
        assertTrue(host.output.toString(), saved != null && saved.getString("value").startsWith("content://"));
        // The album option names a folder under the public Pictures directory.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trips");
        assertEquals(1, album.list().length);
    }

    @Test
    public void pushMessagesReachJs() throws Exception {
        // The custom field is a JSON string inside the payload that carries eventType and
        // eventName; extra becomes eventParams.
        host.play("push {\"display_type\": \"custom\", \"msg_id\": \"m1\", \"custom\": \"{\\\"eventType\\\": \\\"route\\\", \\\"eventName\\\": \\\"Album\\\"}\", \"extra\": {\"albumId\": \"5\"}}");
        // A click with after_open go_custom is handed on the same way.
        host.play("pushClick {\"after_open\": \"go_custom\", \"msg_id\": \"m2\", \"custom\": \"{\\\"eventType\\\": \\\"open\\\", \\\"eventName\\\": \\\"Home\\\"}\"}");
        List<JSONObject> events = host.output.stream().filter(l -> "onAppCustomEvent".equals(l.optString("name")))
                .map(l -> l.optJSONObject("data")).collect(Collectors.toList());
        assertEquals(2, events.size());
        assertEquals("route", events.get(0).getString("eventType"));
        assertEquals("5", events.get(0).getJSONObject("eventParams").getString("albumId"));
        assertEquals("Home", events.get(1).getString("eventName"));

        // This payload lacks eventType; it must be dropped without an error line for push.
        host.play("push {\"display_type\": \"custom\", \"msg_id\": \"m3\", \"custom\": \"{\\\"eventName\\\": \\\"x\\\"}\"}");
        assertNull("a payload without eventType is dropped", host.last("error", "push"));
    }
}
