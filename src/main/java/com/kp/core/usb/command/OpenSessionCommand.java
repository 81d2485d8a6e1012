/*
 * Encodes the PTP OpenSession request. The session ID is its single parameter, and every instance
 * sends the same ID.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class OpenSessionCommand extends PtpCommand{
    public OpenSessionCommand(Camera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP OpenSession, 会话id为1
        super.encodeCommand(pb,0x1002,1);
    }
}
