/*
 * Polls a Canon camera for pending events and turns each event record into a camera callback.
 * execute runs the event-check command and, only when it succeeds, hands its byte array and
 * reported length to decodeEosData, which walks the records in order. Records for object added,
 * changed, removed and info changed pass their first payload word to the matching camera method as
 * a handle. One record type reports a handle and size only when its format word is 0x3801, and all
 * other types are skipped whole.
 */
package com.kp.core.action.canon;

import com.kp.core.Camera;
import com.kp.core.PacketUtil;
import com.kp.core.action.EventCheckAction;
import com.kp.core.usb.command.canon.EosEventCheckCommand;
import com.kp.core.util.LogHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EosEventCheckAction extends EventCheckAction {

    public EosEventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        EosEventCheckCommand cmd = new EosEventCheckCommand(camera);
        cmd.execute();

        if (cmd.executeSuccessful()) {
            int remainLength = cmd.getLength();
            byte[] array = cmd.getArray();
            decodeEosData(array, remainLength);
        }
    }

    /**
     * Records are little-endian: a 4-byte total length (counting itself), a 4-byte type, then a
     * payload. Parsing stops at remainLength, not at the array length.
     */
    private void decodeEosData(byte[] arr, int remainLength) {
        // The bytes are copied into a little-endian buffer of the same size; the position is then
        // reset to 0 because put leaves it after the last copied byte.
        ByteBuffer byteBuffer = ByteBuffer.allocate(arr.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(arr);
        ((Buffer) byteBuffer).position(0);

        // Each pass must consume exactly one whole record, so that the next getInt lands on the
        // following record's length word.
        while (byteBuffer.position() < remainLength) {
            int eventLength = byteBuffer.getInt();
            int eventType = byteBuffer.getInt();
            switch (eventType) {
                /*** 对象新增 ***/
                case 0xC181:
                case 0xC1A7: {
                    int handle = byteBuffer.getInt();

                    camera.onObjectAdded(handle);

                    // 12 bytes of this record are already read: 4 for the length, 4 for the type
                    // and 4 for the handle. A 20-byte record therefore leaves 8 bytes to skip.
                    eventLength -= 12;
                    PacketUtil.skip(byteBuffer, eventLength);
                    break;
                }
                case 0xC188: {
                    int handle = byteBuffer.getInt();

                    camera.onObjectChanged(handle);

                    eventLength -= 12;
                    PacketUtil.skip(byteBuffer, eventLength);
                    break;
                }
                case 0xC182: {
                    int handle = byteBuffer.getInt();

                    camera.onObjectRemoved(handle);

                    eventLength -= 12;
                    PacketUtil.skip(byteBuffer, eventLength);
                    break;
                }
                case 0xC187:
                case 0xC1A8: {
                    int handle = byteBuffer.getInt();

                    camera.onObjectInfoChanged(handle);

                    eventLength -= 12;
                    PacketUtil.skip(byteBuffer, eventLength);
                    break;
                }
                case 0xD11F: {
                    int objectHandle = byteBuffer.getInt();
                    int format = byteBuffer.getInt();
                    int handle = byteBuffer.getInt();
                    int objectSize = byteBuffer.getInt();

                    LogHelper.i("EosEventCheck: " + Integer.toHexString(0xC1A9) + " Format:"
                            + Integer.toHexString(format));

                    if (format == 0x3801) {
                        camera.onObjectAddedExt(objectHandle, objectSize);
                    }

                    // 24 covers the 8-byte header plus the four 4-byte words just read, so a
                    // 32-byte record leaves 8 bytes to skip.
                    eventLength -= 24;
                    PacketUtil.skip(byteBuffer, eventLength);
                    break;
                }
                default: {
                    // Only the 8 header bytes of an unhandled type have been read, so the whole
                    // payload is skipped; a 16-byte record skips 8.
                    eventLength -= 8;
                    PacketUtil.skip(byteBuffer, eventLength);
                    break;
                }
            }
        }
    }
}
