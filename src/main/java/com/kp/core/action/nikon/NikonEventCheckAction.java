/*
 * Polls a Nikon camera for events. When the device info lists operation 0x941C, only the extended
 * event-check command runs. Otherwise the plain command runs and, if it succeeds, its data is
 * decoded: a 2-byte event count followed by that many 6-byte entries, each a 2-byte code and a
 * 4-byte payload. Object added, removed and info-changed codes and property changes are routed to
 * the camera.
 */
package com.kp.core.action.nikon;

import com.kp.core.Camera;
import com.kp.core.action.EventCheckAction;
import com.kp.core.usb.command.nikon.NikonEventCheckCommand;
import com.kp.core.usb.command.nikon.NikonEventCheckExCommand;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NikonEventCheckAction extends EventCheckAction {

    public NikonEventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        camera.getDeviceInfo();

        if (Arrays.stream(camera.getDeviceInfo().mOperationsSupported).boxed().anyMatch(integer -> integer == 0x941C)) {
            NikonEventCheckExCommand cmd = new NikonEventCheckExCommand(camera);
            cmd.execute();
        } else {
            NikonEventCheckCommand cmd = new NikonEventCheckCommand(camera);
            cmd.execute();

            if (cmd.executeSuccessful()) {
                int remainLength = cmd.getLength();
                byte[] array = cmd.getArray();
                decodeNikonData(array, remainLength);
            }
        }
    }

    private void decodeNikonData(byte[] arr, int remainLength) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(arr.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(arr);
        ((Buffer) byteBuffer).position(0);

        // With a count of 3, the loop reads 2 + 3 * 6 = 20 bytes from the start of the buffer.
        short eventCount = byteBuffer.getShort();

        while (eventCount > 0) {
            eventCount--;
            short eventCode = byteBuffer.getShort();
            int payload = byteBuffer.getInt();
            switch (eventCode) {
                case 0x4002:
                // eventCode is a signed short, and 0xC101 as an int is 49409, which is outside the
                // short range; the cast makes it a valid label equal to the sign-extended code.
                case (short) 0xC101:
                    camera.onObjectAdded(payload);
                    break;
                case 0x4003:
                    camera.onObjectRemoved(payload);
                    break;
                case 0x4006:
                    int prop = payload;
                    // Property 0x501C is never forwarded as a change. Unmatched codes fall through
                    // the switch, and because their payload is already read, the next entry stays
                    // aligned.
                    if (prop != 0x501C)
                        camera.onPropertyChanged(prop);
                    break;
                case 0x4007:
                    camera.onObjectInfoChanged(payload);
                    break;
            }
        }
    }
}
