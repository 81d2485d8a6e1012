package com.kp.core.usb.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.kp.core.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.AppHost;
import host.UsbPtpCamera;

/** Nikon and Sony bodies through their own camera classes, as JS drives them. */
@RunWith(RobolectricTestRunner.class)
public class VendorCameraTest {

    private AppHost host;
    private File folder;
    private UsbPtpCamera camera;

    private void connect(UsbPtpCamera.Vendor vendor) throws Exception {
        host = new AppHost(null);
        folder = Files.createTempDirectory("camera").toFile();
        Files.copy(Paths.get("examples/camera/IMG_0001.JPG"), folder.toPath().resolve("IMG_0001.JPG"));
        Files.copy(Paths.get("examples/camera/IMG_0002.JPG"), folder.toPath().resolve("IMG_0002.JPG"));
        host.play("UTAppInfo.newApiUpdateRoutes [[\"AlbumDetail\", \"UploadPhotoFromCached-USB\"]]");
        camera = host.plugUsbCamera(vendor, folder);
        host.play("UTAppInfo.newApiStartUsbConnection [\"a1\"]");
        host.waitFor(() -> status() == 6);
        assertEquals(6, status());
    }

    @After
    public void disconnect() throws Exception {
        host.play("UTAppInfo.newApiStopUsbConnection []");
    }

    private int status() {
        JSONObject line = host.last("event", "USB_STATUS");
        return line == null ? -1 : line.optJSONObject("data").optInt("status");
    }

    private JSONObject resolved(String call) throws Exception {
        return host.last("resolve", call).getJSONObject("value");
    }

    /** Copies a photo into the camera's folder and waits until it lands in the album. */
    private void newPhotoLands(String name) throws Exception {
        Path photo = Files.copy(Paths.get("examples/camera/IMG_0002.JPG"), folder.toPath().resolve(name));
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
        assertArrayEquals("changeModeByProp: 0xD1F0 set to 0 in one byte", new int[]{0xD1F0, 0, 1}, camera.propertiesSet.get(0));

        host.play("UTAppInfo.newApiGetOids [65537, 14337]");
        assertEquals("[1,2]", resolved("UTAppInfo.newApiGetOids").getJSONArray("oids").toString());
        host.play("UTAppInfo.newApiCacheImageByOids [[1, 2], \"a1\"]");
        host.waitFor(() -> host.last("event", "BATCH_CACHE") != null
                && host.last("event", "BATCH_CACHE").optJSONObject("data").optBoolean("complete"));
        assertEquals(2, host.last("event", "BATCH_CACHE").getJSONObject("data").getInt("successNum"));
        assertEquals(2, new File(CommonUtil.getCacheDir("a1")).list().length);
        newPhotoLands("IMG_0003.JPG");
    }

    @Test
    public void aSonyInRemoteModeAsksForMtpAndHandsOverNewPhotos() throws Exception {
        connect(UsbPtpCamera.Vendor.SONY);
        host.play("UTAppInfo.newApiCameraStorageCheck []");
        JSONObject check = resolved("UTAppInfo.newApiCameraStorageCheck");
        assertFalse(check.getBoolean("result"));
        assertEquals("索尼相机请将USB连接模式切换至MTP,方可导入相机存储卡图片", check.getString("reason"));
        newPhotoLands("DSC_0005.JPG");
    }
}
