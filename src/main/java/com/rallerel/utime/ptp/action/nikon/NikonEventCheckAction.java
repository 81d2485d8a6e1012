/*
 * Polls a Nikon camera for pending events over USB or Wi-Fi and maps each one to a callback on the
 * shared camera object. Both transports feed decodeNikonData, which reads a little-endian 16-bit
 * event count followed by that many fixed-size records. Codes it does not match are read and
 * ignored; on Wi-Fi, a null reply or any exception reports the camera as disconnected.
 */
package com.rallerel.utime.ptp.action.nikon;

import android.util.Log;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.nikon.NikonEventCheckCommand;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NikonEventCheckAction extends EventCheckAction {

    public NikonEventCheckAction(Camera cameraInfo) {
        super(cameraInfo);
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        NikonEventCheckCommand command = new NikonEventCheckCommand(mCamera);
        command.execute();
        if (command.executeSuccessful()) {
            decodeNikonData(command.getArray(), command.getLength());
        }
    }

    @Override
    protected void executeWifi(WifiCamera mCamera) {
        try {
            byte[] bytes = WifiPtpHandler.nikonGetEvent(mCamera.getSessionId());
            if (bytes != null) {
                decodeNikonData(bytes, bytes.length);
            } else {
                Log.i("PTP_LOG", "nikonGetEvent 超时！！！！！！！！");
                CameraService.onCameraDisconnected(camera.getCameraId(), "wifi事件处理异常~");
            }
        } catch (Exception ex) {
            CameraService.onCameraDisconnected(camera.getCameraId(), "wifi事件处理异常~");
        }
    }

    private void decodeNikonData(byte[] data, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        ((Buffer) buffer).position(0);
        // The count is a signed short, so the loop runs that many times; each record is a 2-byte
        // code and a 4-byte parameter, so a count of 2 covers 2 + 2×6 = 14 bytes.
        int eventCount = buffer.getShort();
        while (eventCount > 0) {
            eventCount -= 1;
            short eventCode = buffer.getShort();
            int param = buffer.getInt();
            switch (eventCode) {
                // The constant is cast because 0xC101 as an int lies outside the short range; the
                // cast yields the same negative value that getShort returns for those bytes.
                case (short) 0xC101:
                case 0x4002:
                    camera.onObjectAdded(param, false, null);
                    break;
                case 0x4003:
                    camera.onObjectRemoved(param);
                    break;
                case 0x4006:
                    camera.onPropertyChanged(param);
                    break;
                case 0x4007:
                    camera.onObjectInfoChanged(param);
                    break;
            }
        }
    }

}
