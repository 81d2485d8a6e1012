/*
 * Polls the camera for pending EOS extension events with code 0x9116 and walks the returned list
 * of variable-length records. Each record starts with a 4-byte size and a 4-byte type. decodeData
 * either reads the fields it needs or skips to the end of the record, which keeps the buffer
 * aligned for the next one. Only records of type 0xc181 or 0xc1a7 change state; their object
 * handle, storage ID and format are read by callers through the getters.
 */
package com.rallerel.utime.camera.device.usb.commands.eos;

import com.rallerel.utime.camera.device.UTDeviceUsb;
import com.rallerel.utime.camera.device.usb.PtpCommand;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Eos 扩展事件
 */
public class EosEventCheckCommand extends PtpCommand {
    /**
     * These three fields hold the last 0xc181 or 0xc1a7 record seen. Reset is not overridden, so
     * they keep their values across runs until another such record arrives.
     */
    private int storageId;
    private int objectHandleId;
    private int objectFormat;

    public EosEventCheckCommand(final UTDeviceUsb deviceUsb) {
        super(deviceUsb);
    }

    @Override
    public void encodeCommand(ByteBuffer buffer) {
        super.encodeCommand(buffer, 0x9116);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int dataLength) {
        // The absolute buffer position is compared with dataLength. A read past the buffer's limit
        // throws BufferUnderflowException out of decodeData.
        while (buffer.position() < dataLength) {
            int size = buffer.getInt();
            int type = buffer.getInt();
            switch (type) {
                // 读取对象句柄、存储ID和格式
                case 0xc181:
                case 0xc1a7: {
                    // Consumes 4+4+2 bytes after the 8-byte header, hence the skip of size - 18; a
                    // 24-byte record leaves 6 bytes to skip. getShort is sign-extended, so formats
                    // of 0x8000 and above come out negative.
                    objectHandleId = buffer.getInt();
                    storageId = buffer.getInt();
                    objectFormat = buffer.getShort();
                    skip(buffer, size - 18);
                    break;
                }
                case 0xc189: {
                    int subType = buffer.getInt();
                    switch (subType) {
                        case 0xd101:
                        case 0xd102:
                        case 0xd103:
                        case 0xd104:
                        case 0xd105:
                        case 0xd107:
                        case 0xd108:
                        case 0xd109:
                        case 0xd10a:
                        case 0xd110:
                        case 0xd11b:
                        case 0xd1b0:
                        case 0xd1b3: {
                            // These subtypes carry one int, which makes 16 bytes with the header
                            // and subtype; other subtypes skip size - 12.
                            buffer.getInt();
                            break;
                        }
                        default: {
                            skip(buffer, size - 12);
                            break;
                        }
                    }
                    break;
                }
                case 0xc18a: {
                    int subType = buffer.getInt();
                    switch (subType) {
                        case 0xd101:
                        case 0xd102:
                        case 0xd103:
                        case 0xd104:
                        case 0xd107:
                        case 0xd109:
                        case 0xd10a:
                        case 0xd110: {
                            int flags = buffer.getInt();
                            int handleCounts = buffer.getInt();
                            // The count is checked against the bytes left before allocating, so a
                            // corrupt count cannot create a huge or negative array.
                            if (handleCounts < 0 || handleCounts > buffer.remaining() / 4) {
                                throw new BufferUnderflowException();
                            }
                            int[] handles = new int[handleCounts];
                            for (int i = 0; i < handleCounts; i++) {
                                handles[i] = buffer.getInt();
                            }
                            // 头部 5 个 int 加上列表长度，剩余部分跳过
                            int pos = 5 * 4 + handleCounts * 4;
                            // For example, size 32 with 2 handles gives pos 28, so 4 trailing
                            // bytes are skipped; if size is below pos, nothing is skipped.
                            if (size != pos) {
                                while (pos < size) {
                                    buffer.get();
                                    pos++;
                                }
                            }
                            break;
                        }
                        default: {
                            skip(buffer, size - 12);
                            break;
                        }
                    }
                    break;
                }
                case 0xc18b:
                case 0xc194: {
                    buffer.getInt();
                    break;
                }
                case 0xc18d: {
                    buffer.getInt();
                    break;
                }
                default: {
                    // A size under 8 skips nothing, but the 8 header bytes already read still move
                    // the loop forward.
                    skip(buffer, size - 8);
                    break;
                }
            }
        }
    }

    /**
     * Advances one byte at a time; a zero or negative size reads nothing.
     */
    private void skip(ByteBuffer buffer, int size) {
        for (int i = 0; i < size; i++) {
            buffer.get();
        }
    }

    public int getStorageId() {
        return storageId;
    }

    public int getObjectHandleId() {
        return objectHandleId;
    }

    public int getObjectFormat() {
        return objectFormat;
    }
}
