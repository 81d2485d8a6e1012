/*
 * Encodes a PTP DeleteObject request for one object handle chosen at construction; that handle is
 * the request's only parameter.
 */
package com.kp.core.usb.command;

import com.kp.core.usb.PtpCommand;
import com.kp.core.usb.UsbCamera;

import java.nio.ByteBuffer;

public class DeleteObjectCommand extends PtpCommand{
    private int objectHandler;
    public DeleteObjectCommand(UsbCamera usbCamera,int objectHandler) {
        super(usbCamera);
        // The handle is sent exactly as given, with no Sony remote-mode substitution as in the
        // get-object commands.
        this.objectHandler = objectHandler;
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP DeleteObject
        super.encodeCommand(pb,0x100B,objectHandler);
    }
}
