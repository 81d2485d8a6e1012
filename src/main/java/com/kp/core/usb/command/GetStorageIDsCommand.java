/*
 * Requests the camera's storage IDs with PTP GetStorageIDs and decodes the returned array of
 * 32-bit values. getStorageIds returns that array once the exchange has finished.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.PacketUtil;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 获取存储目录id列表
 */

public class GetStorageIDsCommand extends PtpCommand {
    private int[] storageIds;

    public GetStorageIDsCommand(Camera camera) {
        super(camera);

    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP GetStorageIDs
        super.encodeCommand(pb,0x1004);
    }

    @Override
    protected void decodeData(ByteBuffer bb, int size) {
        this.storageIds = PacketUtil.readU32Array(bb);
        if(storageIds!=null){
        }
    }

    public int[] getStorageIds() {
        // Unlike getObjectHandles, this can return null when no data has been decoded, so callers
        // must check.
        return storageIds;
    }
}
