/*
 * Stand-in for a USB request on a UsbPtpCamera connection: queue() hands it to the connection,
 * whose requestWait() fills it.
 */
package host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowUsbCameraRequest {

    @RealObject
    private UsbRequest realRequest;
    private ShadowUsbCameraConnection connection;
    ByteBuffer buffer;
    int length;

    /**
     * Always succeeds and ignores the endpoint, where Android's initialize can return false.
     */
    @Implementation
    protected boolean initialize(UsbDeviceConnection deviceConnection, UsbEndpoint endpoint) {
        connection = Shadow.extract(deviceConnection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        this.buffer = buffer;
        this.length = length;
        connection.queued.add(realRequest);
        return true;
    }

    @Implementation
    protected void close() {
    }
}
