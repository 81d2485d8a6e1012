/*
 * Builds the PTP CloseSession request for a camera; the operation takes no parameters, so only its
 * operation code goes to the shared encoder.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 关闭连接连接命令
 */
public class CloseSessionCommand extends PtpCommand {
    public CloseSessionCommand(Camera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP CloseSession
        super.encodeCommand(pb, 0x1003);
    }
}
