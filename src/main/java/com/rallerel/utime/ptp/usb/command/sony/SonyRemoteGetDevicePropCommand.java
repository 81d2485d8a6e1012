/*
 * Sends Sony operation 0x9209 and walks the reply as a sequence of property descriptions. For two
 * specific property codes, it reports the property's current value to the SonyCamera as an added
 * remote object.
 */
package com.rallerel.utime.ptp.usb.command.sony;

import android.util.Log;

import com.rallerel.utime.ptp.model.SonyCameraDevicePropDesc;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.UsbCommand;
import com.rallerel.utime.ptp.usb.camera.SonyCamera;

import java.nio.ByteBuffer;

public class SonyRemoteGetDevicePropCommand extends UsbCommand {

    public SonyRemoteGetDevicePropCommand(UsbCamera usbCamera) {
        super(usbCamera);
    }

    @Override
    public void encodeCommand(ByteBuffer commandBuffer) {
        encodeCommand(commandBuffer, 0x9209);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        Log.i("PTP", "SonyRemoteGetDevicePropCommand ---> " + buffer.remaining());
        // The cast assumes this command is only built with a SonyCamera. Any other UsbCamera
        // throws ClassCastException here.
        SonyCamera sonyCamera = (SonyCamera) usbCamera;
        // The loop only ends once 3 or fewer bytes remain or a parse throws. It depends on each
        // SonyCameraDevicePropDesc moving the buffer position forward.
        while (buffer.remaining() > 3) {
            try {
                SonyCameraDevicePropDesc propDesc = new SonyCameraDevicePropDesc(buffer, buffer.remaining());
                if (propDesc.code == 0xD215) {
                    // For 0xD215, a value is reported only when it exceeds 0x8000. So 0x8001 is
                    // passed on, while 0x8000 and below are ignored.
                    if (propDesc.currentValue > 0x8000) {
                        sonyCamera.onRemoteObjectAdded(propDesc.currentValue);
                    }
                } else if (propDesc.code == 0x02d2) {
                    // For 0x02d2, the current value is reported whatever it is.
                    sonyCamera.onRemoteObjectAdded(propDesc.currentValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The first parse failure stops the walk, so any properties after the bad entry
                // are never examined.
                break;
            }
        }
    }
}
