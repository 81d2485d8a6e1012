/*
 * Plays UTAppInfo calls into AppHost as text commands and checks the events and resolves it
 * records in host.output. Before each test, two JPEGs are written into a temporary folder and a
 * route list holding the USB page is set. A test then plugs in a camera of one vendor serving that
 * folder and waits for USB status 6, and the connection is stopped after every test. Objects on
 * the camera are addressed by numeric oids: 1 and 2 for the two setup photos, and 3 for the next
 * one added.
 */
package com.kp.core.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.kp.core.ConnectType;
import com.kp.core.util.CommonUtil;
import com.rallerel.utime.rn.UTAppInfoModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import host.AppHost;
import host.UsbPtpCamera;

/** A USB camera (the stand-in Canon, Nikon or Sony serving a folder) through UTAppInfo, as JS drives it. */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {

    private AppHost host;
    private File folder;
    private UsbPtpCamera camera;

    /**
     * Writes a 320 by 240 JPEG under the given name into the camera folder; files present before
     * connect() are the camera's initial objects.
     */
    private void photo(String name, int shade) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(new Color(shade, 90, 200));
        image.getGraphics().fillRect(0, 0, 320, 240);
        ImageIO.write(image, "jpg", new File(folder, name));
    }

    @Before
    public void photos() throws Exception {
        host = new AppHost(null);
        folder = Files.createTempDirectory("camera").toFile();
        photo("IMG_0001.JPG", 10);
        photo("IMG_0002.JPG", 200);
        // The USB page has to be in the route list before connecting, since dropping it from the
        // routes disconnects the camera, as leavingTheAlbumDisconnects checks.
        host.play("UTAppInfo.newApiUpdateRoutes [[\"AlbumDetail\", \"UploadPhotoFromCached-USB\"]]");
    }

    /**
     * Only tests that call this get a camera; the assert fails the test here if the status seen
     * after waitFor is not 6.
     */
    private void connect(UsbPtpCamera.Vendor vendor) throws Exception {
        camera = host.plugUsbCamera(vendor, folder);
        host.play("UTAppInfo.newApiStartUsbConnection [\"a1\"]");
        host.waitFor(() -> status() == 6);
        assertEquals(6, status());
    }

    /**
     * False until the first BATCH_CACHE event, then the complete flag of the latest one, so
     * waitFor keeps polling through progress events.
     */
    private boolean batchComplete() {
        JSONObject line = host.last("event", "BATCH_CACHE");
        return line != null && line.optJSONObject("data").optBoolean("complete");
    }

    /**
     * Runs after every test, including ones that already stopped, because UTAppInfoModule.camera
     * is static and shared between tests.
     */
    @After
    public void disconnect() throws Exception {
        host.play("UTAppInfo.newApiStopUsbConnection []");
    }

    /**
     * Reads the latest USB_STATUS event; -1 means none has arrived yet, which keeps it apart from
     * status 0 after a disconnect.
     */
    private int status() {
        JSONObject line = host.last("event", "USB_STATUS");
        return line == null ? -1 : line.optJSONObject("data").optInt("status");
    }

    /**
     * Expects the call to have resolved already with a JSON object as its value; getJSONObject
     * throws otherwise.
     */
    private JSONObject resolved(String call) throws Exception {
        return host.last("resolve", call).getJSONObject("value");
    }

    /**
     * Collects the data of every output line with this name, in arrival order, so get(0) is the
     * earliest.
     */
    private List<JSONObject> events(String name) {
        return host.output.stream().filter(l -> name.equals(l.optString("name")))
                .map(l -> l.optJSONObject("data")).collect(Collectors.toList());
    }

    @Test
    public void connectsUpToReadyAndStops() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        assertEquals("Canon EOS", host.last("event", "USB_STATUS").getJSONObject("data").getJSONObject("deviceInfo").getString("model"));
        host.play("UTAppInfo.newApiIsUsbConnect []");
        assertTrue(resolved("UTAppInfo.newApiIsUsbConnect").getBoolean("result"));
        host.play("UTAppInfo.newApiCameraStorageCheck []");
        assertTrue(resolved("UTAppInfo.newApiCameraStorageCheck").getBoolean("result"));
        host.play("UTAppInfo.newApiStopUsbConnection []");
        assertEquals(0, status());
        host.play("UTAppInfo.newApiIsUsbConnect []");
        assertFalse(resolved("UTAppInfo.newApiIsUsbConnect").getBoolean("result"));
    }

    @Test
    public void browsesStoragesObjectsInfoAndThumbnails() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        host.play("UTAppInfo.newApiGetStorages []");
        // The camera reports a single storage, 65537, and the next call lists the oids in that
        // storage.
        assertEquals("[65537]", host.last("resolve", "UTAppInfo.newApiGetStorages").get("value").toString());
        host.play("UTAppInfo.newApiGetOids [65537, 14337]");
        assertEquals("[1,2]", resolved("UTAppInfo.newApiGetOids").getJSONArray("oids").toString());
        // Storage 7 is not the camera's, yet the call still resolves, with an empty object.
        host.play("UTAppInfo.newApiGetOids [7, 14337]");
        assertEquals("an unknown storage", "{}", resolved("UTAppInfo.newApiGetOids").toString());
        host.play("UTAppInfo.newApiGetImageInfoByOid [2]");
        // Unlike getOids, image info arrives later, so the test waits for its resolve before
        // reading it.
        host.waitFor(() -> host.last("resolve", "UTAppInfo.newApiGetImageInfoByOid") != null);
        assertEquals("IMG_0002.JPG", resolved("UTAppInfo.newApiGetImageInfoByOid").getString("fileName"));
        host.play("UTAppInfo.newApiGetThumbByOid [1]");
        host.waitFor(() -> host.last("event", "THUMB_SYNC") != null);
        JSONObject thumb = host.last("event", "THUMB_SYNC").getJSONObject("data");
        assertEquals(1, thumb.getInt("oid"));
        assertNotNull(ImageIO.read(new File(thumb.getString("path"))));

        // A resolve for getImageInfoByOid already exists from oid 2, so the wait is for any new
        // output line rather than for last(...) to be non-null.
        int lines = host.output.size();
        host.play("UTAppInfo.newApiGetImageInfoByOid [99]");
        host.waitFor(() -> host.output.size() > lines);
        assertEquals("a response other than OK", "unknown", resolved("UTAppInfo.newApiGetImageInfoByOid").getString("filename"));
    }

    @Test
    public void cachesOriginalsCountingDuplicates() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        // Oid 1 appears twice: all three count as successes, the repeat also counts once as a
        // duplicate, and only two files land in the album cache.
        host.play("UTAppInfo.newApiCacheImageByOids [[1, 2, 1], \"a1\"]");
        host.waitFor(this::batchComplete);
        JSONObject batch = host.last("event", "BATCH_CACHE").getJSONObject("data");
        assertEquals(3, batch.getInt("successNum"));
        assertEquals(1, batch.getInt("duplicateNum"));
        File cache = new File(CommonUtil.getCacheDir("a1"));
        assertArrayEquals(Files.readAllBytes(new File(folder, "IMG_0002.JPG").toPath()),
                Files.readAllBytes(new File(cache, "IMG_0002.JPG").toPath()));
        assertEquals(2, cache.list().length);
    }

    @Test
    public void stoppedBatchCancelsWhatIsLeft() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        // Stop follows start with no wait, so neither photo finishes and both count as cancelled.
        host.play("UTAppInfo.newApiCacheImageByOids [[1, 2], \"a1\"]");
        host.play("UTAppInfo.newApiStopCacheImageByOids [\"a1\"]");
        host.waitFor(this::batchComplete);
        assertEquals(2, host.last("event", "BATCH_CACHE").getJSONObject("data").getInt("cancelNum"));
    }

    @Test
    public void aNewPhotoOnTheCameraLandsInTheAlbum() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        // 100000 random bytes from a fixed seed, led by the JPEG start marker 0xFF 0xD8; writing
        // them into the folder makes the camera report a new object, oid 3.
        byte[] big = new byte[100_000];
        new Random(3).nextBytes(big);
        big[0] = (byte) 0xFF;
        big[1] = (byte) 0xD8;
        Files.write(new File(folder, "IMG_0003.JPG").toPath(), big);
        host.waitFor(() -> !events("ORIGIN_SYNC").isEmpty());
        JSONObject landed = events("ORIGIN_SYNC").get(0);
        assertEquals(3, landed.getInt("oid"));
        assertArrayEquals("a data phase of many packets", big, Files.readAllBytes(new File(landed.getString("path")).toPath()));
        int last = 0;
        // The id at index 1 of every recorded transaction must be greater than the one before,
        // across all transactions since the camera was plugged in.
        for (int[] transaction : camera.transactions) {
            assertTrue("transaction ids rise", transaction[1] > last);
            last = transaction[1];
        }
    }

    @Test
    public void leavingTheAlbumDisconnects() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        // A route list without the USB page disconnects at once: status 0 and no connected camera,
        // with no waiting.
        host.play("UTAppInfo.newApiUpdateRoutes [[\"Home\"]]");
        assertEquals(0, status());
        assertFalse(UTAppInfoModule.camera != null && UTAppInfoModule.camera.connected);
        // With no camera, getOids gives an empty object and image info gives unknown, both
        // resolved straight after play.
        host.play("UTAppInfo.newApiGetOids [65537, 14337]");
        assertEquals("no camera", "{}", resolved("UTAppInfo.newApiGetOids").toString());
        host.play("UTAppInfo.newApiGetImageInfoByOid [2]");
        assertEquals("unknown", resolved("UTAppInfo.newApiGetImageInfoByOid").getString("filename"));
    }

    @Test
    public void startingFtpDisconnectsTheUsbCamera() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        // Starting the FTP server replaces the static camera with an FTP one and reports USB
        // status 0.
        host.play("UTAppInfo.newApiStartFtpServer [\"a1\"]");
        try {
            assertEquals(0, status());
            assertEquals(ConnectType.FTP, UTAppInfoModule.camera.getConnectType());
        } finally {
            // The FTP server is stopped even when an assert fails, so it doesn't stay running into
            // later tests.
            host.play("UTAppInfo.newApiStopFtpServer []");
        }
    }

    @Test
    public void aTransferCutOffFailsThePhotoAndDisconnects() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        // The 100000 zero bytes land first as oid 3 through ORIGIN_SYNC; caching that oid again
        // then runs into the cut set by unplugAfter.
        byte[] big = new byte[100_000];
        Files.write(new File(folder, "IMG_0009.JPG").toPath(), big);
        host.waitFor(() -> !events("ORIGIN_SYNC").isEmpty());
        camera.unplugAfter(40_000);
        host.play("UTAppInfo.newApiCacheImageByOids [[3], \"a1\"]");
        host.waitFor(this::batchComplete);
        assertEquals(1, host.last("event", "BATCH_CACHE").getJSONObject("data").getInt("failNum"));
        // A USB_STATUS of 99 whose info starts with the fixed prefix must have been sent; get()
        // throws if there is none.
        JSONObject lost = events("USB_STATUS").stream().filter(e -> e.optInt("status") == 99).findFirst().get();
        assertTrue(lost.getString("info").startsWith("通信失败"));
    }

    @Test
    public void aCameraPulledOutIsDisconnected() throws Exception {
        connect(UsbPtpCamera.Vendor.CANON);
        // Pulling the camera out, with no stop call, still leads to status 0 and
        // newApiIsUsbConnect false.
        host.unplugUsbCamera(camera);
        host.waitFor(() -> status() == 0);
        assertEquals(0, status());
        host.play("UTAppInfo.newApiIsUsbConnect []");
        assertFalse(resolved("UTAppInfo.newApiIsUsbConnect").getBoolean("result"));
    }

    /** Copies a photo into the camera's folder and waits until it lands in the album. */
    private void newPhotoLands(String name) throws Exception {
        Path photo = Files.copy(new File(folder, "IMG_0002.JPG").toPath(), folder.toPath().resolve(name));
        // Takes the latest ORIGIN_SYNC, so the caller must not have had one earlier, or the wait
        // ends at once on the old event.
        host.waitFor(() -> host.last("event", "ORIGIN_SYNC") != null);
        File landed = new File(host.last("event", "ORIGIN_SYNC").getJSONObject("data").getString("path"));
        assertEquals(name, landed.getName());
        assertArrayEquals(Files.readAllBytes(photo), Files.readAllBytes(landed.toPath()));
    }

    @Test
    public void aNikonConnectsSetsItsModeAndCachesPhotos() throws Exception {
        connect(UsbPtpCamera.Vendor.NIKON);
        assertEquals("Nikon Corporation", host.last("event", "USB_STATUS").getJSONObject("data")
                .getJSONObject("deviceInfo").getString("manufacturer"));
        // propertiesSet records each property write the camera receives; entry 0 is the first.
        assertArrayEquals("changeModeByProp: 0xD1F0 set to 0 in one byte", new int[]{0xD1F0, 0, 1}, camera.propertiesSet.get(0));

        host.play("UTAppInfo.newApiGetOids [65537, 14337]");
        assertEquals("[1,2]", resolved("UTAppInfo.newApiGetOids").getJSONArray("oids").toString());
        host.play("UTAppInfo.newApiCacheImageByOids [[1, 2], \"a1\"]");
        host.waitFor(this::batchComplete);
        assertEquals(2, host.last("event", "BATCH_CACHE").getJSONObject("data").getInt("successNum"));
        assertEquals(2, new File(CommonUtil.getCacheDir("a1")).list().length);
        newPhotoLands("IMG_0003.JPG");
    }

    @Test
    public void aSonyInRemoteModeAsksForMtpAndHandsOverNewPhotos() throws Exception {
        connect(UsbPtpCamera.Vendor.SONY);
        host.play("UTAppInfo.newApiCameraStorageCheck []");
        // The Sony connects, but the storage check resolves false with this exact reason text,
        // while new photos still land.
        JSONObject check = resolved("UTAppInfo.newApiCameraStorageCheck");
        assertFalse(check.getBoolean("result"));
        assertEquals("索尼相机请将USB连接模式切换至MTP,方可导入相机存储卡图片", check.getString("reason"));
        // The copy is named DSC_0005.JPG, and the landed file must keep that name.
        newPhotoLands("DSC_0005.JPG");
    }
}
