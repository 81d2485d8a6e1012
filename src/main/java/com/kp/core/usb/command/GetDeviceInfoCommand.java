/*
 * Requests the camera's PTP device information and parses the returned data into a DeviceInfo,
 * which callers read through getDeviceInfo once the exchange has finished.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.model.DeviceInfo;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

/**
 * 获取设备信息命令
 */

public class GetDeviceInfoCommand extends PtpCommand {
    private DeviceInfo deviceInfo;

    public GetDeviceInfoCommand(Camera camera) {
        super(camera);
        this.hasDataToRecv = false;
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // PTP GetDeviceInfo
        super.encodeCommand(pb, 0x1001);
    }

    @Override
    protected void decodeData(ByteBuffer bb, int size) {
        // The whole buffer goes to DeviceInfo, which does the parsing; size is not used here.
        deviceInfo = new DeviceInfo(bb);
    }

    @Override
    public void reset() {
        // Clearing the parsed result makes a reused command return null until a new reply is
        // decoded.
        super.reset();
        this.deviceInfo = null;
        this.hasDataToRecv = false;
    }


    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
