/*
 * Sends operation 0x9209 and parses the reply as a declared count, four skipped bytes, then
 * property descriptors decoded in the camera's eventDecodeMode. Property 0xD215 with a value above
 * 0x8000 goes to SonyCamera.onRemoteObjectAdded, and a large count mismatch toggles that mode.
 */
package com.kp.core.usb.command.sony;

import com.kp.core.Camera;
import com.kp.core.PacketUtil;
import com.kp.core.model.SonyCameraDevicePropDesc;
import com.kp.core.usb.PtpCommand;
import com.kp.core.usb.camera.SonyCamera;
import com.kp.core.util.LogHelper;

import java.nio.ByteBuffer;

/**
 * 0x9209 获取相机设备属性，并处理新增照片对象
 */
public class SonyRemoteGetDevicePropCommand extends PtpCommand {
	
	public SonyRemoteGetDevicePropCommand(Camera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer buffer) {
		super.encodeCommand(buffer, 0x9209);
	}

	@Override
	protected void decodeData(ByteBuffer buffer, int dataLength) {
		int num = buffer.getInt(); 
		PacketUtil.skip(buffer, 4);
		int count = 0;
		SonyCamera sonyCamera = (SonyCamera)this.camera;
		SonyCameraDevicePropDesc prop = null;
		// Ends when fewer than 4 bytes remain or at the first parse exception, which is logged and
		// leaves count short.
		while(buffer.remaining() > 3) {
			try {
				prop = new SonyCameraDevicePropDesc(buffer, buffer.remaining(), camera.eventDecodeMode);
				count++;
				switch (prop.code) {
				case 0xD215:
					if(prop.currentValue > 0x8000) {
						sonyCamera.onRemoteObjectAdded(prop.currentValue);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.netLog(camera.albumId, "PTP",e.getMessage());
				break;
			}
		}
		if(count != num ){
			//数量不一致
			boolean change = false;
			// With num 30, a count of 19 or less, or any count above 30, flips the mode; a count
			// of 25 only logs.
			if(Math.abs(count-num) > num/3
					|| count > num){
				change = true;
				camera.eventDecodeMode = camera.eventDecodeMode == 0?1:0;
			}
			//记录日志
			LogHelper.netLog(camera.albumId, "PTP", "SonyRemoteCheckParseErr"+count+"/"+num+",切换模式:"+change+"模式:"+camera.eventDecodeMode);
		}
	}

}
