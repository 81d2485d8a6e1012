/*
 * Requests operation 0x100a and decodes the image bytes in the reply into a Bitmap, which
 * getThumbBitmap returns.
 */
package com.kp.core.usb.command.sony;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class SonyRemoteGetThumbCommand extends PtpCommand {
	
	private Bitmap thumbBitmap;
	
	public SonyRemoteGetThumbCommand(Camera camera) {
		super(camera);
	}

	@Override
	public void encodeCommand(ByteBuffer buffer) {
		super.encodeCommand(buffer, 0x100a, (short) 0xc001);
	}

	@Override
	protected void decodeData(ByteBuffer buffer, int dataLength) {
		try{
			// The image bytes start 12 bytes into the backing array; a thrown error leaves
			// thumbBitmap unchanged, so it may be null.
			thumbBitmap = BitmapFactory.decodeByteArray(buffer.array(), 12, dataLength-12);
		} catch (RuntimeException e) {
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}
	
	public Bitmap getThumbBitmap(){
		return thumbBitmap;
	}
}
