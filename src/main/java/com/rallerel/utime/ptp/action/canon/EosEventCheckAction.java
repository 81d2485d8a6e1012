/*
 * Polls a Canon EOS camera for pending events over USB or Wi-Fi and turns them into callbacks on
 * the shared camera object. Both transports pass a byte array to decodeEosData, which walks
 * little-endian records that each start with their own length and event code. Records carrying an
 * object handle go to the added, removed, info-changed or changed callback, and all others are
 * skipped by their length.
 */
package com.rallerel.utime.ptp.action.canon;

import android.util.Log;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.PacketUtil;
import com.rallerel.utime.ptp.PtpConstants;
import com.rallerel.utime.ptp.action.EventCheckAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.canon.EosEventCheckCommand;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EosEventCheckAction extends EventCheckAction {

    public EosEventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void executeUsb(UsbCamera mCamera) {
        EosEventCheckCommand command = new EosEventCheckCommand(mCamera);
        command.execute();
        if (command.executeSuccessful()) {
            // Decoding stops at getLength(), even if the command's array is longer.
            decodeEosData(command.getArray(), command.getLength());
        }
    }

    @Override
    protected void executeWifi(WifiCamera mCamera) {
        try {
            byte[] bytes = WifiPtpHandler.checkEvent(mCamera.getSessionId());
            if (bytes != null) {
                decodeEosData(bytes, bytes.length);
            } else {
                Log.i("PTP_LOG", "checkEvent 超时！！！！！！！！");
                // A null reply counts as a timed-out poll and disconnects the camera just as a
                // thrown exception does.
                CameraService.onCameraDisconnected(camera.getCameraId(), "wifi事件处理异常~");
            }
        } catch (Exception ex) {
            CameraService.onCameraDisconnected(camera.getCameraId(), "wifi事件处理异常~");
        }
    }

    private void decodeEosData(byte[] data, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        ((Buffer) buffer).position(0);
        while (buffer.position() < length) {
            // Each record starts with its total byte length, header included, then its event code.
            int eventLength = buffer.getInt();
            int event = buffer.getInt();
            Log.i("PTP_LOG", "eventLength = " + eventLength + ", even ----> " + PtpConstants.eventToString(event));
            switch (event) {
                case 0xC181:
                case 0xC1A7: {
                    int objectHandle = buffer.getInt();
                    camera.onObjectAdded(objectHandle, false, null);
                    // The 8 header bytes and the 4-byte handle have been read, so the rest is
                    // skipped; a 16-byte record leaves 4 bytes, landing on the next record's
                    // length.
                    eventLength -= 12;
                    PacketUtil.skip(buffer, eventLength);
                    break;
                }
                case 0xC182: {
                    int objectHandle = buffer.getInt();
                    camera.onObjectRemoved(objectHandle);
                    eventLength -= 12;
                    PacketUtil.skip(buffer, eventLength);
                    break;
                }
                case 0xC187:
                case 0xC1A8: {
                    int objectHandle = buffer.getInt();
                    camera.onObjectInfoChanged(objectHandle);
                    eventLength -= 12;
                    PacketUtil.skip(buffer, eventLength);
                    break;
                }
                case 0xC188: {
                    int objectHandle = buffer.getInt();
                    camera.onObjectChanged(objectHandle);
                    eventLength -= 12;
                    PacketUtil.skip(buffer, eventLength);
                    break;
                }
                default:
                    // Only the 8 header bytes were read, so the whole body is skipped to stay on
                    // record boundaries.
                    eventLength -= 8;
                    PacketUtil.skip(buffer, eventLength);
            }
        }
    }

}
