/*
 * Base for commands that set a property value. The protected constructor limits creation to
 * subclasses and to this package. It also sets hasDataToSend, so the exchange includes an outgoing
 * data phase.
 */
package com.kp.core.usb.command;

import com.kp.core.usb.PtpCommand;
import com.kp.core.usb.UsbCamera;

import java.nio.ByteBuffer;

public class SetPropValueCommand extends PtpCommand{
    protected SetPropValueCommand(UsbCamera camera) {
        super(camera);
        this.hasDataToSend = true;
    }
    @Override
    public void encodeData(ByteBuffer bb) {
        super.encodeData(bb);
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
    }
}
