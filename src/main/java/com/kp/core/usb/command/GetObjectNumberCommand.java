/*
 * Asks how many objects of a given format a storage holds, using PTP GetNumObjects. The count
 * comes back as the first response parameter and is read in decodeResponse.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 获取对象数量命令
 */

public class GetObjectNumberCommand extends PtpCommand {
    private final int storageId;
    private final int objectFormat;
    private int objectsNumber = 0;

    public GetObjectNumberCommand(Camera camera, int storageId, int objectFormat) {
        super(camera);
        this.storageId = storageId;
        this.objectFormat = objectFormat;
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP GetNumObjects
        super.encodeCommand(pb, 0x1006, storageId, objectFormat, 0);
    }

    @Override
    protected void decodeResponse(ByteBuffer bb, int size) {
        // With no response parameters the count stays at its initial 0, so callers cannot tell an
        // empty storage from a missing value.
        if(bb.remaining()>0){
           this.objectsNumber = bb.getInt() ;
        }
    }

    public int getObjectsNumber() {
        return objectsNumber;
    }
}
