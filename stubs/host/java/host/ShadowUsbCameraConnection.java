/*
 * Stand-in for a USB device connection to a UsbPtpCamera: bulk transfers and queued requests go
 * to the camera; requests complete in the order they were queued.
 */
package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbCameraConnection {

    UsbPtpCamera camera;
    final ArrayDeque<UsbRequest> queued = new ArrayDeque<>();

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return camera != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return camera != null;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return camera.bulkOut(buffer, offset, length);
        }
        // The camera raises no interrupts: an interrupt read times out.
        return endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ? -1 : camera.bulkIn(buffer, offset, length);
    }

    /** Completes the oldest queued request: its buffer is filled from index 0; null once the camera is gone. */
    @Implementation
    protected UsbRequest requestWait() {
        UsbRequest request = queued.poll();
        if (request == null) {
            return null;
        }
        ShadowUsbCameraRequest shadow = Shadow.extract(request);
        int read = camera.bulkIn(shadow.buffer.array(), 0, shadow.length);
        if (read < 0) {
            return null;
        }
        shadow.buffer.position(read);
        return request;
    }
}
