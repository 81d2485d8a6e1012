/*
 * Sends operation 0x90CA without parameters and turns the returned data into a list of property
 * codes; propCodes stays null until data is decoded.
 */
package com.kp.core.usb.command.nikon;

import com.kp.core.Camera;
import com.kp.core.PacketUtil;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class NikonGetDevicePropCodesCommand extends PtpCommand {

    private List<Integer> propCodes;

    public NikonGetDevicePropCodesCommand(Camera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer buff) {
        encodeCommand(buff, 0x90CA);
    }

    @Override
    protected void decodeData(ByteBuffer buff, int datalen) {
        // datalen is not passed on, so PacketUtil.readU16Array decides from buff alone how many
        // codes are read, and each int is boxed into the list.
        propCodes = Arrays.stream(PacketUtil.readU16Array(buff)).boxed().collect(Collectors.toList());
    }

	public List<Integer> getPropCodes() {
		return propCodes;
	}


}
