/*
 * Sends PTP GetDevicePropValue for the property code pdc. The returned data is written to the log
 * as a hex dump.
 */
package com.kp.core.usb.command;

import android.util.Log;

import com.kp.core.Camera;
import com.kp.core.PacketUtil;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 获取属性值
 */
public class GetPropValueCommand extends PtpCommand {
    private int value;
    private int pdc;

    public GetPropValueCommand(Camera camera, int pdc) {
        super(camera);
        this.pdc = pdc;
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP GetDevicePropValue
        super.encodeCommand(pb, 0x1015, pdc);
    }

    @Override
    protected void decodeData(ByteBuffer bb, int size) {
        // bb.array() needs a heap buffer with an accessible backing array. The dump always starts
        // at index 0, whatever the buffer's position, and covers size bytes.
        Log.i("PTPGetPropValueCommand", PacketUtil.hexDumpToString(bb.array(), 0, size));
    }

    @Override
    protected void decodeResponse(ByteBuffer bb, int size) {

    }
}
