/*
 * Lists the object handles on one storage, filtered by object format, using PTP GetObjectHandles.
 * The reply's array of 32-bit values is decoded into an int array, which getObjectHandles returns
 * once the exchange has finished.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.PacketUtil;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 获取对象句柄列表命令
 */



public class GetObjectHandlesCommand extends PtpCommand {
    private final int storageId;
    private final int objectFormat;
    private int[] objectHandles;

    public GetObjectHandlesCommand(Camera camera, int storageId, int objectFormat) {
        super(camera);
        this.storageId = storageId;
        this.objectFormat = objectFormat;
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP GetObjectHandles
        super.encodeCommand(pb, 0x1007, storageId, objectFormat, 0);
    }


    @Override
    protected void decodeData(ByteBuffer bb, int size) {
        // PacketUtil reads the array from the buffer's current position; the size argument is not
        // used.
        this.objectHandles = PacketUtil.readU32Array(bb);
    }

    /**
     * Never returns null: before any data is decoded, callers get an empty array, so they can
     * iterate over the result without a check.
     */
    public int[] getObjectHandles() {
        return objectHandles == null ? new int[0] : objectHandles;
    }

    @Override
    public String toString() {
        return "GetObjectHandlesCommand{" + "storageId=" + storageId + ", objectFormat=" + objectFormat + '}';
    }
}
