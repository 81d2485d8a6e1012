/*
 * Fetches the thumbnail of one object with PTP GetThumb and keeps the payload, minus a 12-byte
 * header, as a byte array. For a Sony camera in remote mode a fixed handle is sent. This class
 * does not override reset, so the private objectBytes persists until a later decode replaces it.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;
import com.kp.core.usb.camera.SonyCamera;

import java.nio.ByteBuffer;

/**
 * 获取对象缩略图命令
 */

public class GetThumbCommand extends PtpCommand {
    private final int objectHandler;
    private byte[] objectBytes;

    public GetThumbCommand(Camera camera, int objectHandler) {
        super(camera);
        this.objectHandler = objectHandler;
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        int handle = objectHandler;
        // 索尼远程模式下使用固定句柄
        if (this.camera instanceof SonyCamera && ((SonyCamera) this.camera).isRemote()) {
            handle = 0xffffc001;
        }
        // PTP GetThumb
        super.encodeCommand(pb, 0x100A, handle);
    }

    public byte[] getObjectBytes() {
        return objectBytes;
    }

    @Override
    protected void decodeData(ByteBuffer buff, int length) {
        try {
            // 去掉12字节的包头
            final int len = length - 12;
            this.objectBytes = new byte[len];
            buff.get(this.objectBytes, 0, len);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    @Override
    public String toString() {
        return "GetThumbCommand{" + "objectHandler=" + objectHandler + '}';
    }
}
