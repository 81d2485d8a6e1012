/*
 * Logs in to the host's app server with token tok-9 and writes a small JPEG, then uploads it
 * through UTUpload. The tests check the objects stored in OSS, the upload records the server keeps
 * and the codes rejected calls carry. Queued uploads settle later, so those tests wait on output
 * lines.
 */
package com.rallerel.utime.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.kp.core.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.AppHost;

/** Uploads to OSS through the app's server, both stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private AppHost host;
    private File photo;

    @Before
    public void start() throws Exception {
        host = new AppHost(null);
        host.play("UTAppInfo.getConstants []");
        host.play("appServer tok-9");
        host.play("UTAppInfo.onServerLogin [\"$appUrl\", \"tok-9\", \"u-9\", false]");
        photo = new File(host.app.getCacheDir(), "IMG_1.JPG");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 7, 7});
    }

    @Test
    public void uploadFileAsyncStoresTheObjectAndRecordsIt() throws Exception {
        host.play("UTUpload.uploadFileAsync [\"31\", \"ALBUM_ORIGIN\", \"" + photo + "\"]");
        JSONObject result = host.last("resolve", "UTUpload.uploadFileAsync").getJSONObject("value");
        // The object key is built from album id 31 and the returned fileId under album/album/,
        // with the .jpg extension.
        String key = "album/album/31/" + result.getString("fileId") + ".jpg";
        assertArrayEquals(Files.readAllBytes(photo.toPath()), host.appServer.oss.objects.get(key));
        // The server's upload record carries the same MD5 the call resolves with.
        assertEquals(result.getString("md5"), host.appServer.uploads.get(0).getJSONObject("userFileBo").getString("md5"));
        assertTrue(result.getString("fileUrl").endsWith(key));

        host.play("UTUpload.uploadFileAsync [\"31\", \"NO_SUCH_USE\", \"" + photo + "\"]");
        // An unknown use rejects with code -1 as its first argument.
        assertEquals("-1", host.last("reject", "UTUpload.uploadFileAsync").getJSONArray("args").get(0));
    }

    @Test
    public void uploadFileListAsyncTakesOneToNineFiles() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Each entry pairs a handlerId with the path; three entries give three results and
            // three server records.
            list.put(new JSONObject().put("handlerId", i).put("photoPath", photo.getPath()));
        }
        host.play("UTUpload.uploadFileListAsync [\"31\", \"ALBUM_ORIGIN\", " + list + "]");
        assertEquals(3, host.last("resolve", "UTUpload.uploadFileListAsync").getJSONArray("value").length());
        assertEquals(3, host.appServer.uploads.size());
        host.play("UTUpload.uploadFileListAsync [\"31\", \"ALBUM_ORIGIN\", []]");
        // An empty list rejects with -1, and a list of ten rejects with -2.
        assertEquals("-1", host.last("reject", "UTUpload.uploadFileListAsync").getJSONArray("args").get(0));
        JSONArray ten = new JSONArray();
        for (int i = 0; i < 10; i++) {
            ten.put(list.get(0));
        }
        host.play("UTUpload.uploadFileListAsync [\"31\", \"ALBUM_ORIGIN\", " + ten + "]");
        assertEquals("-2", host.last("reject", "UTUpload.uploadFileListAsync").getJSONArray("args").get(0));
    }

    @Test
    public void queuedUploadsRunAtTheConfiguredCountAndStop() throws Exception {
        host.play("UTUpload.newApiUpdateUploadConfig [\"u-9\", false, 1, 1, 1]");
        for (int i = 0; i < 4; i++) {
            host.play("UTUpload.newApiUploadFile [\"ALBUM_ORIGIN\", \"32\", \"" + photo + "\"]");
        }
        host.play("UTAppInfo.newApiGetAllUploadTaskStatus []");
        JSONObject status = host.last("resolve", "UTAppInfo.newApiGetAllUploadTaskStatus").getJSONObject("value");
        assertEquals(1, status.getInt("connectionCount"));
        // With connectionCount 1 reported, at least two of the four queued uploads are still
        // waiting when the status is read.
        assertTrue(status.getInt("waiting") >= 2);
        // Stopping all resolves at once; every queued call then settles, and the stopped ones
        // reject.
        host.play("UTUpload.newApiStopAllUpload [\"\", \"\", \"\"]");
        assertNotNull(host.last("resolve", "UTUpload.newApiStopAllUpload"));
        host.waitFor(() -> host.output.stream().filter(l -> "UTUpload.newApiUploadFile".equals(l.optString("call"))).count() == 4);
        long done = host.output.stream().filter(l -> "UTUpload.newApiUploadFile".equals(l.optString("call"))).count();
        long rejected = host.output.stream().filter(l -> "UTUpload.newApiUploadFile".equals(l.optString("call"))
                && "reject".equals(l.optString("type"))).count();
        assertEquals(4, done);
        assertTrue(rejected >= 2);
        // Each upload that resolved left exactly one server record, so the record count equals
        // four minus the rejections.
        assertEquals(4 - rejected, host.appServer.uploads.size());
    }

    @Test
    public void expiredCredentialsAreFetchedAgain() throws Exception {
        // Credentials last 1500 ms, and the 1600 ms sleep lets the ones from the first upload
        // expire before the second, which still resolves.
        host.appServer.credentialMillis = 1500;
        host.play("UTUpload.newApiUploadFile [\"ALBUM_ORIGIN\", \"33\", \"" + photo + "\"]");
        host.waitFor(() -> host.last("resolve", "UTUpload.newApiUploadFile") != null);
        host.sleep(1600);
        host.play("UTUpload.newApiUploadFile [\"ALBUM_ORIGIN\", \"33\", \"" + photo + "\"]");
        host.waitFor(() -> host.output.stream().filter(l -> "UTUpload.newApiUploadFile".equals(l.optString("call"))).count() == 2);
        assertEquals(2, host.output.stream().filter(l -> "UTUpload.newApiUploadFile".equals(l.optString("call"))
                && "resolve".equals(l.optString("type"))).count());
    }

    @Test
    public void anUploadWithoutOssCredentialsRejects() throws Exception {
        // Logging in again with a token the server doesn't accept leaves no OSS credentials, so
        // the upload rejects and nothing is stored.
        host.play("UTAppInfo.onServerLogin [\"$appUrl\", \"wrong-token\", \"u-9\", false]");
        host.play("UTUpload.newApiUploadFile [\"ALBUM_ORIGIN\", \"34\", \"" + photo + "\"]");
        host.waitFor(() -> host.last("reject", "UTUpload.newApiUploadFile") != null);
        assertTrue(host.last("reject", "UTUpload.newApiUploadFile") != null);
        assertTrue(host.appServer.oss.objects.isEmpty());
    }

    @Test
    public void netLogReachesTheServerLog() throws Exception {
        // netLog is called directly rather than through play, and reaches the server as a log with
        // albumId 35; the latest entry is read.
        LogHelper.netLog("35", "PTP", "camera connected");
        host.waitFor(() -> !host.appServer.logs.isEmpty());
        JSONObject log = host.appServer.logs.get(host.appServer.logs.size() - 1);
        assertEquals("35", log.getString("albumId"));
        assertTrue(log.getString("content").endsWith("camera connected"));
    }
}
