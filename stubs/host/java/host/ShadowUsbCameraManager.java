/*
 * Stand-in for Android's USB service with UsbPtpCamera devices plugged in: opening a device
 * connects to its camera, and a permission request is granted as a user would, answered with the
 * broadcast the app asked for.
 */
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbManager.class)
public class ShadowUsbCameraManager extends ShadowUsbManager {

    /** The plugged cameras by device name. */
    static final Map<String, UsbPtpCamera> cameras = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbPtpCamera camera = cameras.get(device.getDeviceName());
        if (camera == null) {
            return null;
        }
        UsbDeviceConnection connection = new UsbDeviceConnection(device);
        ((ShadowUsbCameraConnection) Shadow.extract(connection)).camera = camera;
        return connection;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
        grantPermission(device);
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }
}
