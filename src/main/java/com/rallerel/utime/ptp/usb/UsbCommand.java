package com.rallerel.utime.ptp.usb;

import com.rallerel.utime.ptp.PtpConstants;
import com.tencent.bugly.library.Bugly;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * ptp commands to be sent via USB
 */
public abstract class UsbCommand {

    private static final boolean LOG_PACKET = false;

    protected final UsbCamera usbCamera;
    public boolean hasDataToRecv = true;
    protected boolean hasDataToSend;
    protected int responseCode;
    private boolean hasResponseReceived;

    protected UsbCommand(UsbCamera usbCamera) {
        super();
        this.usbCamera = usbCamera;
    }


    private String getTag(String tag) {
        return "KP_PACKET " + this + " | " + tag + " --->";
    }


    /**
     * execute the command
     */
    public void execute() {
        try {
            UsbConnection usbConnection = usbCamera.getUsbConnection();
            ByteBuffer byteBuffer = usbCamera.getUsbConnection().getSmallIn();
            byteBuffer.clear();

            encodeCommand(byteBuffer);
            int outLen = byteBuffer.position();
            // return on error
            int res = usbConnection.getUsbDeviceConnection().bulkTransfer(usbConnection.getDeviceBulkOut(), byteBuffer.array(), outLen, usbConnection.getTimeout());
            if (res < outLen) {
                usbCamera.onDeviceDisconnect(String.format(Locale.CHINA, "%s.encodeCommand(res=%d, outLen=%d)", this, res, outLen) );
                return;
            }
            // data if any
            if (hasDataToSend) {
                byteBuffer = ByteBuffer.allocate(usbConnection.getDeviceBulkOut().getMaxPacketSize());
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                encodeData(byteBuffer);
                outLen = byteBuffer.position();
                // return on error
                res = usbConnection.getUsbDeviceConnection().bulkTransfer(usbConnection.getDeviceBulkOut(), byteBuffer.array(), outLen, usbConnection.getTimeout());

                if (res < outLen) {
                    usbCamera.onDeviceDisconnect(String.format(Locale.CHINA, "%s.encodeData(res=%d, outLen=%d)", this, res, outLen));
                    return;
                }
            }
            // check for response, ignore other events
            while (!hasResponseReceived()) {
                final int maxSize = usbConnection.getDeviceBulkIn().getMaxPacketSize();
                // use small buffer for initial read
                ByteBuffer inputBuffer = usbConnection.getSmallIn();
                inputBuffer.position(0);
                // repeat the read until something arrives

                for (; ; ) {

                    res = usbConnection.getUsbDeviceConnection().bulkTransfer(usbConnection.getDeviceBulkIn(), inputBuffer
                            .array(), maxSize, usbConnection.getTimeout());
                    if (res != 0) {
                        break;
                    }
                }

                // check response size (at least a 12 byte container header)
                if (res < 12) {
                    usbCamera.onDeviceDisconnect(String.format(Locale.CHINA, "%s.responseReceived(res=%d)", this, res));
                    return;
                }

                inputBuffer.limit(res);
                int containerLen = inputBuffer.getInt();
                // container is larger than the first read
                if (res < containerLen) {
                    // resize full buffer as needed
                    if (containerLen > usbConnection.getFullInSize()) {
                        usbConnection.setFullInSize((int) (containerLen * 1.5));
                        usbConnection.setFullIn(ByteBuffer.allocate(usbConnection.getFullInSize()));
                        usbConnection.getFullIn().order(ByteOrder.LITTLE_ENDIAN);
                    }
                    ByteBuffer fullInput = usbConnection.getFullIn();
                    fullInput.position(0);
                    // copy what we have so far
                    fullInput.put(inputBuffer.array(), 0, res);

                    // read more data
                    int len1, len2, len3, max = usbConnection.getBigInSize();
                    len1 = Math.min(max, containerLen - res);
                    len2 = Math.max(0, Math.min(max, containerLen - res - len1));
                    // queue input data reads
                    usbConnection.getInRequest1().queue(usbConnection.getBigIn1(), len1);
                    if (len2 > 0) usbConnection.getInRequest2().queue(usbConnection.getBigIn2(), len2);

                    do {
                        // queue input data reads
                        len3 = Math.max(0, Math.min(max, containerLen - res - len1 - len2));
                        if (len3 > 0) {
                            usbConnection.getBigIn3().position(0);
                            usbConnection.getInRequest3().queue(usbConnection.getBigIn3(), len3);
                        }
                        // read data
                        if (len1 > 0) {
                            usbConnection.getUsbDeviceConnection().requestWait();
                            System.arraycopy(usbConnection.getBigIn1().array(), 0, fullInput
                                    .array(), res, len1);
                            res += len1;
                        }

                        len1 = Math.max(0, Math.min(max, containerLen - res - len2 - len3));
                        if (len1 > 0) {
                            usbConnection.getBigIn1().position(0);
                            usbConnection.getInRequest1().queue(usbConnection.getBigIn1(), len1);
                        }
                        if (len2 > 0) {
                            usbConnection.getUsbDeviceConnection().requestWait();
                            System.arraycopy(usbConnection.getBigIn2().array(), 0, fullInput
                                    .array(), res, len2);
                            res += len2;
                        }

                        len2 = Math.max(0, Math.min(max, containerLen - res - len1 - len3));
                        if (len2 > 0) {
                            usbConnection.getBigIn2().position(0);
                            usbConnection.getInRequest2().queue(usbConnection.getBigIn2(), len2);
                        }
                        if (len3 > 0) {
                            usbConnection.getUsbDeviceConnection().requestWait();
                            System.arraycopy(usbConnection.getBigIn3().array(), 0, fullInput
                                    .array(), res, len3);
                            res += len3;
                        }

                    }
                    while (res < containerLen);
                    // set full buffer as input buffer

                    inputBuffer = fullInput;
                }
                inputBuffer.position(0);
                inputBuffer.limit(containerLen);
                // read container
                receivedRead(inputBuffer);

            }

        } catch (Exception e) {
            Bugly.handleCatchException(Thread.currentThread(), e, "", new byte[0]);
        }
    }

    public void reset() {
        responseCode = 0;
        hasResponseReceived = false;
    }

    /**
     * encode command header and additional parameters for the command phase
     *
     * @param byteBuffer output stream to write the data
     */
    public abstract void encodeCommand(ByteBuffer byteBuffer);

    /**
     * encode command data for the data phase
     *
     * @param byteBuffer output stream to write the data
     */
    public void encodeData(ByteBuffer byteBuffer) {
    }


    /**
     * update internal status after data was read from the camera
     *
     * @param inputBuffer container read from the camera
     */
    public void receivedRead(ByteBuffer inputBuffer) {
        int containerLen = inputBuffer.getInt();
        int containerType = 0xFFFF & inputBuffer.getShort();
        int containerCode = 0xFFFF & inputBuffer.getShort();
        int containerId = inputBuffer.getInt();

        // container type 2: data
        if (containerType == 2) {
            decodeData(inputBuffer, containerLen);
            hasDataToRecv = true;
        // container type 3: response
        } else if (containerType == 3) {
            responseCode = containerCode;
            decodeResponse(inputBuffer, containerLen);
            hasResponseReceived = true;
        } else {
            hasResponseReceived = true;
        }
    }

    protected void decodeData(ByteBuffer data, int length) {
    }

    protected void decodeResponse(ByteBuffer data, int length) {
    }


    /**
     * encode PTP/USB command container with no params
     *
     * @param byteBuffer  output buffer
     * @param commandCode command code
     */
    protected void encodeCommand(ByteBuffer byteBuffer, int commandCode) {
        int transactionID = usbCamera.getUsbConnection().nextTransactionId();
        // command block
        // length
        byteBuffer.putInt(12);
        // container type (command)
        byteBuffer.putShort((short) 1);
        // command code
        byteBuffer.putShort((short) commandCode);
        // transaction id
        byteBuffer.putInt(transactionID);
    }

    /**
     * encode PTP/USB command container with one param
     *
     * @param byteBuffer  output buffer
     * @param commandCode command code
     * @param param       1st (and only) param
     */
    protected void encodeCommand(ByteBuffer byteBuffer, int commandCode, int param) {
        int transactionID = usbCamera.getUsbConnection().nextTransactionId();
        // command block
        // length
        byteBuffer.putInt(16);
        // container type (command)
        byteBuffer.putShort((short) 1);
        // command code
        byteBuffer.putShort((short) commandCode);
        // transaction id
        byteBuffer.putInt(transactionID);
        // first pram
        byteBuffer.putInt(param);
    }

    /**
     * encode PTP/USB command container with two params
     *
     * @param byteBuffer  output buffer
     * @param commandCode command code
     * @param param1      first param
     * @param param2      second param
     */
    protected void encodeCommand(ByteBuffer byteBuffer, int commandCode, int param1, int param2) {
        int transactionID = usbCamera.getUsbConnection().nextTransactionId();
        // command block
        // length
        byteBuffer.putInt(20);
        // container type (command)
        byteBuffer.putShort((short) 1);
        // command code
        byteBuffer.putShort((short) commandCode);
        // transaction id
        byteBuffer.putInt(transactionID);
        // first pram
        byteBuffer.putInt(param1);
        // second param
        byteBuffer.putInt(param2);
    }

    /**
     * encode PTP/USB command container with three params
     *
     * @param byteBuffer  output buffer
     * @param commandCode command code
     * @param param1      first param
     * @param param2      second param
     * @param param3      third param
     */
    protected void encodeCommand(ByteBuffer byteBuffer, int commandCode, int param1, int param2, int param3) {
        int transactionID = usbCamera.getUsbConnection().nextTransactionId();
        // command block
        // length
        byteBuffer.putInt(24);
        // container type (command)
        byteBuffer.putShort((short) 1);
        // command code
        byteBuffer.putShort((short) commandCode);
        // transaction id
        byteBuffer.putInt(transactionID);
        // first pram
        byteBuffer.putInt(param1);
        // second param
        byteBuffer.putInt(param2);
        // third param
        byteBuffer.putInt(param3);
    }


    public boolean hasResponseReceived() {
        if (!hasDataToRecv) return false;
        return hasResponseReceived;
    }

    public boolean executeSuccessful() {
        // 0x2001: response OK
        return responseCode == 0x2001;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseStr() {
        return PtpConstants.responseToString(responseCode);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{}";
    }
}
