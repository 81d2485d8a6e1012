/*
 * Holds one open USB connection to a PTP device, along with the endpoints, buffers, queued read
 * requests and running transaction ID that commands reuse. The constructor allocates every buffer
 * once and binds three UsbRequest objects to the bulk-in endpoint. Callers then read and replace
 * buffers through the getters and setters, so these buffers are state shared by all commands sent
 * on the connection. Every buffer is little-endian, matching the PTP container layout.
 */
package com.rallerel.utime.ptp.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UsbConnection {
    private final UsbDevice usbDevice;
    /**
     * underlying usb device connection
     */
    private final UsbDeviceConnection usbDeviceConnection;
    /**
     * usb device endpoint for reading data from the device
     */
    private final UsbEndpoint deviceBulkIn;
    /**
     * usb device endpoint for writing data to the device
     */
    private final UsbEndpoint deviceBulkOut;

    /**
     * Length of each bigIn buffer, 16384 bytes by default; UsbCommand caps each queued read at
     * this size.
     */
    private int bigInSize;

    /**
     * Capacity of fullIn; UsbCommand grows it to 1.5 times any container that does not fit, so a
     * 20000-byte container raises it to 30000.
     */
    private int fullInSize;
    /**
     * small read buffer
     */
    private final ByteBuffer smallIn;
    /**
     * large read buffer
     */
    private ByteBuffer fullIn;
    /**
     * requests and buffers used for queued bulk-in reads
     */
    private final UsbRequest request1;
    private final UsbRequest request2;
    private final UsbRequest request3;
    private ByteBuffer bigIn1;
    private ByteBuffer bigIn2;
    private ByteBuffer bigIn3;
    /**
     * request timeout in milliseconds
     */
    private final int timeout;

    /**
     * transaction ID for the current PTP operation.
     */

    private int transactionId;

    /**
     * Both endpoints must be non-null, since their max packet sizes are read immediately to size
     * the small buffer.
     */
    public UsbConnection(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, UsbEndpoint deviceBulkIn, UsbEndpoint deviceBulkOut
    ) {
        this.usbDevice = usbDevice;
        this.usbDeviceConnection = usbDeviceConnection;
        this.deviceBulkIn = deviceBulkIn;

        this.deviceBulkOut = deviceBulkOut;
        int inMax = deviceBulkIn.getMaxPacketSize();
        int outMax = deviceBulkOut.getMaxPacketSize();
        bigInSize = 16384;
        fullInSize = 16384;
        bigIn1 = ByteBuffer.allocate(bigInSize);
        bigIn1.order(ByteOrder.LITTLE_ENDIAN);
        bigIn2 = ByteBuffer.allocate(bigInSize);
        bigIn2.order(ByteOrder.LITTLE_ENDIAN);
        request1 = createInRequest();
        request2 = createInRequest();
        request3 = createInRequest();
        // use largest max packet size as small buffer size
        smallIn = ByteBuffer.allocate(Math.max(inMax, outMax));
        smallIn.order(ByteOrder.LITTLE_ENDIAN);
        bigIn3 = ByteBuffer.allocate(bigInSize);
        bigIn3.order(ByteOrder.LITTLE_ENDIAN);
        // full buffer
        fullIn = ByteBuffer.allocate(fullInSize);
        fullIn.order(ByteOrder.LITTLE_ENDIAN);

        // The same 30000 ms timeout applies to every bulk transfer UsbCommand makes on this
        // connection.
        timeout = 30000;
    }

    /**
     * create UsbRequest object for queued reads on the bulk-in endpoint
     *
     * @return UsbRequest object initialized for the bulk-in endpoint
     */
    private UsbRequest createInRequest() {
        UsbRequest result = new UsbRequest();
        // Binding to the bulk-in endpoint means each request created here queues reads from the
        // device.
        result.initialize(usbDeviceConnection, deviceBulkIn);
        return result;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }


    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    public UsbEndpoint getDeviceBulkIn() {
        return deviceBulkIn;
    }

    public UsbEndpoint getDeviceBulkOut() {
        return deviceBulkOut;
    }

    public int getBigInSize() {
        return bigInSize;
    }

    public void setBigInSize(int bigInSize) {
        this.bigInSize = bigInSize;
    }

    public int getFullInSize() {
        return fullInSize;
    }

    public void setFullInSize(int fullInSize) {
        this.fullInSize = fullInSize;
    }

    public ByteBuffer getSmallIn() {
        return smallIn;
    }

    public ByteBuffer getFullIn() {
        return fullIn;
    }

    public void setFullIn(ByteBuffer fullIn) {
        this.fullIn = fullIn;
    }

    public UsbRequest getInRequest1() {
        return request1;
    }

    public UsbRequest getInRequest2() {
        return request2;
    }

    public UsbRequest getInRequest3() {
        return request3;
    }

    public ByteBuffer getBigIn1() {
        return bigIn1;
    }

    public void setBigIn1(ByteBuffer bigIn1) {
        this.bigIn1 = bigIn1;
    }

    public ByteBuffer getBigIn2() {
        return bigIn2;
    }

    public void setBigIn2(ByteBuffer bigIn2) {
        this.bigIn2 = bigIn2;
    }

    public ByteBuffer getBigIn3() {
        return bigIn3;
    }

    public void setBigIn3(ByteBuffer bigIn3) {
        this.bigIn3 = bigIn3;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Pre-increments, so the first ID after construction or resetTransactionId is 1; each command
     * encoding takes a fresh ID.
     */
    public int nextTransactionId() {
        return ++transactionId;
    }

    public void resetTransactionId() {
        transactionId = 0;
    }

    public int getTransactionId() {
        return transactionId;
    }

    /**
     * Sets the counter directly; the next ID handed out is this value plus one.
     */
    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }
}
