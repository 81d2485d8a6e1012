/*
 * Fetches the PTP ObjectInfo dataset for one handle and parses it into an ObjectInfo tagged with
 * the handle the caller passed. For a Sony camera in remote mode, a fixed handle goes into the
 * request instead.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.model.ObjectInfo;
import com.kp.core.usb.PtpCommand;
import com.kp.core.usb.camera.SonyCamera;

import java.nio.ByteBuffer;

/**
 * 获取对象信息命令
 */

public class GetObjectInfoCommand extends PtpCommand {
    private final int objectHandler;
    private ObjectInfo objectInfo;

    public GetObjectInfoCommand(Camera camera,  int objectHandler) {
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
        // PTP GetObjectInfo
        super.encodeCommand(pb, 0x1008, handle);
    }

    @Override
    protected void decodeData(ByteBuffer bb, int size) {
        // An empty data phase leaves objectInfo unset, so getObjectInfo returns null instead of
        // parsing an empty buffer.
        if (bb.remaining() > 0) {
            this.objectInfo = new ObjectInfo(bb);
            // The caller's handle is recorded, not the fixed Sony one, so callers can match the
            // info to the object they asked for.
            this.objectInfo.objectHandler = this.objectHandler;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing the result means a reused command does not hand back info left over from an
        // earlier object.
        this.objectInfo = null;
    }

    public ObjectInfo getObjectInfo() {
        return objectInfo;
    }

    @Override
    public String toString() {
        return "GetObjectInfoCommand{" + "objectHandler=" + objectHandler + '}';
    }
}
