/*
 * Downloads the full data of one object. encodeCommand sends a PTP GetObject for the handle, and
 * decodeData copies the payload that follows a 12-byte header into a byte array, which
 * getObjectBytes returns. For a Sony camera in remote mode the handle is replaced by a fixed
 * value. reset drops the stored bytes so that a reused command starts empty.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;
import com.kp.core.usb.camera.SonyCamera;

import java.nio.ByteBuffer;

/**
 * 获取对象数据命令
 */

public class GetObjectCommand extends PtpCommand {
    private byte[] objectBytes;
    private final int objectHandler;

    public GetObjectCommand(Camera camera, int objectHandler) {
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
        // PTP GetObject
        super.encodeCommand(pb, 0x1009, handle);
    }

    @Override
    public void reset() {
        super.reset();
        this.objectBytes = null;
    }

    @Override
    protected void decodeData(ByteBuffer buff, int length) {
        try {
            // 去掉12字节的包头
            final int len = length - 12;
            this.objectBytes = new byte[len];
            buff.get(this.objectBytes, 0, len);
            this.responseCode = 0x200F;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // If the allocation fails, objectBytes keeps its previous value; the error is
            // swallowed after a collection is requested.
            System.gc();
        }
    }

    public byte[] getObjectBytes() {
        return objectBytes;
    }

    @Override
    public String toString() {
        return "GetObjectCommand{" + "objectHandler=" + objectHandler + '}';
    }
}
