/*
 * Starts the app's FTP server for album ftp-album before each test and stops it after. Files are
 * uploaded to it over loopback with java.net.URL, and the test checks what reaches the album cache
 * and the ORIGIN_SYNC events.
 */
package com.kp.core.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.kp.core.util.CommonUtil;
import com.rallerel.utime.rn.UTAppInfoModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import host.AppHost;

/** A camera uploading over FTP to the app's server on loopback, through UTAppInfo. */
@RunWith(RobolectricTestRunner.class)
public class FtpCameraTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(null);
        host.play("UTAppInfo.newApiStartFtpServer [\"ftp-album\"]");
    }

    @After
    public void stop() throws Exception {
        host.play("UTAppInfo.newApiStopFtpServer []");
    }

    /**
     * Opens an FTP upload as user kp on port 6666; the ;type=i suffix asks for binary transfer so
     * the bytes arrive unchanged, and closing the stream ends the upload.
     */
    private static void upload(String name, byte[] bytes) throws Exception {
        try (OutputStream out = new URL("ftp://kp:kp@127.0.0.1:6666/" + name + ";type=i").openConnection().getOutputStream()) {
            out.write(bytes);
        }
    }

    @Test
    public void uploadedPhotosLandInTheAlbumCache() throws Exception {
        host.play("UTAppInfo.newApiIsFtpStarted []");
        assertTrue(host.last("resolve", "UTAppInfo.newApiIsFtpStarted").getJSONObject("value").getBoolean("result"));
        // Four uploads: two distinct photos, one of them with a lower-case name, then the first
        // photo again with the same bytes, then a text file.
        upload("DSC_0001.JPG", new byte[]{(byte) 0xFF, (byte) 0xD8, 1});
        upload("dsc_0002.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 2});
        upload("DSC_0001.JPG", new byte[]{(byte) 0xFF, (byte) 0xD8, 1});
        upload("NOTES.TXT", new byte[]{'x'});
        // Three ORIGIN_SYNC events are expected: the text file gives none, and the repeat gives
        // one flagged duplicate.
        host.waitFor(() -> host.output.stream().filter(l -> "ORIGIN_SYNC".equals(l.optString("name"))).count() == 3);

        File cache = new File(CommonUtil.getCacheDir("ftp-album"));
        // Only the two distinct photos end up in the cache, and the FTP folder is left empty once
        // the files are handled.
        assertEquals(2, cache.list().length);
        List<JSONObject> landed = host.output.stream().filter(l -> "ORIGIN_SYNC".equals(l.optString("name")))
                .map(l -> l.optJSONObject("data")).collect(Collectors.toList());
        assertEquals(3, landed.size());
        assertTrue("the same photo again is a duplicate", landed.get(2).getBoolean("duplicate"));
        assertEquals(0, new File(CommonUtil.getFtpDir("ftp-album")).list().length);

        host.play("UTAppInfo.newApiStopFtpServer []");
        host.play("UTAppInfo.newApiIsFtpStarted []");
        assertFalse(host.last("resolve", "UTAppInfo.newApiIsFtpStarted").getJSONObject("value").getBoolean("result"));
    }

    @Test
    public void aSecondStartKeepsTheRunningServer() throws Exception {
        Object first = UTAppInfoModule.camera;
        host.play("UTAppInfo.newApiStartFtpServer [\"ftp-album\"]");
        assertSame(first, UTAppInfoModule.camera);
        // The port still accepts a connection, so the running server was kept rather than stopped.
        new Socket("127.0.0.1", 6666).close();
    }
}
