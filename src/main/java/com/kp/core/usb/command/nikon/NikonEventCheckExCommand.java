/*
 * Sends operation 0x941C and walks the returned event list, passing object, storage and property
 * events to the camera callbacks. The data holds a signed 16-bit count and a discarded 16-bit
 * field, then entries of a key, a length, a skip that depends on the length, and a 32-bit value.
 */
package com.kp.core.usb.command.nikon;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NikonEventCheckExCommand extends PtpCommand {

    public NikonEventCheckExCommand(Camera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer buff) {
        encodeCommand(buff, 0x941C);
    }

    @Override
    protected void decodeData(ByteBuffer buff, int datalen) {
        if(datalen < Short.BYTES) {
            return;
        }

        short events = buff.getShort();
        // Each event needs at least 4 bytes, so datalen 22 allows (22−2)/4 = 5 events and a count
        // of 6 drops the whole packet. A negative count passes this check, but the loop then runs
        // zero times.
        if(events > (datalen - Short.BYTES) / (Integer.BYTES)) {
            return;
        }

        buff.getShort();

        for(int i = 0 ; i < events && buff.remaining() >= Integer.BYTES; i++) {
            short key = buff.getShort();
            short length = buff.getShort();

            // A length above 5, or one that would run past datalen, abandons the rest of the
            // packet, not just this entry, and events already dispatched stay dispatched.
            if(length > 5) {
                return;
            } else if(datalen < buff.position() + length * Integer.BYTES) {
                return;
            } else {
                // Lengths 1 to 5 skip 0, 1, 3, 3 and 4 bytes before the value, while zero or
                // negative lengths skip nothing.
                if (length == 1) {
                    ((Buffer) buff).position(buff.position());
                } else if(length == 2) {
                    ((Buffer) buff).position(buff.position() + 1);
                } else if(length == 3) {
                    ((Buffer) buff).position(buff.position() + 3);
                } else if(length == 4) {
                    ((Buffer) buff).position(buff.position() +3);
                } else if(length == 5) {
                    ((Buffer) buff).position(buff.position() + 4);
                }
            }

            if(buff.remaining() >= Integer.BYTES) {
                int value = buff.getInt();
                // The cast is needed because key is signed: 0xC101 as an int is 49409 and would
                // never equal a short.
                boolean capturedAdd = key == (short) 0xC101 || key == 0x4002;
                if(capturedAdd){
                    // Object-added events with value 0x3001 are not reported.
                    if(value == 0x3001) {
                        continue;
                    }
                    // Unlike onPropertyChanged, this call and the storage callbacks are unguarded,
                    // so an exception from them ends decoding.
                    camera.onObjectAdded(value);
                } else if (key == 0x4007 || key == 0x4003) {
                    // these events are ignored
                } else if(key == 0x4004) {
                    camera.onStorageAdd(value);
                } else if(key == 0x4005) {
                    camera.onStorageRemoved(value);
                } else if(key == 0x4006) {
                    // Value 0x501C is skipped, and callback exceptions are swallowed so later
                    // events are still processed.
                    if(value == 0x501C) {
                        continue;
                    }
                    try {
                        camera.onPropertyChanged(value);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
