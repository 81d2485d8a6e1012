/*
 * Holds a camera's USB link. initDevice copies the connection and bulk endpoints from the connect
 * node, checks both packet sizes, then allocates little-endian buffers and three read requests on
 * the bulk-in endpoint. Actions reach all of these through the getters and draw from one shared
 * transaction counter.
 */
package com.rallerel.utime.camera.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import com.rallerel.utime.camera.node.UTNodeConnectBase;
import com.rallerel.utime.camera.node.UTNodeConnectUsb;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTTool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * UTDeviceUsb
 */
public class UTDeviceUsb extends UTDeviceBase {

    /**
     * Vendor id of the connected UsbDevice, read once in initDevice.
     */
    private int mDeviceVendor;
    private UsbDeviceConnection deviceConnection;
    private UsbEndpoint deviceBulkIn;
    private UsbEndpoint deviceBulkOut;

    /**
     * Three separate requests, all bound to the same connection and bulk-in endpoint, created at
     * the end of initDevice.
     */
    private UsbRequest inRequest1;
    private UsbRequest inRequest2;
    private UsbRequest inRequest3;

    /**
     * Fixed 16 KiB size shared by bigIn1, bigIn2 and bigIn3.
     */
    private final int bigInSize = 16 * 1024;

    private ByteBuffer bigIn1;
    private ByteBuffer bigIn2;
    private ByteBuffer bigIn3;
    private ByteBuffer smallIn;
    private ByteBuffer fullIn;

    /**
     * Starts at 16 KiB, matching the first fullIn buffer, but can be changed through
     * setFullInSize.
     */
    private int fullInSize = 16 * 1024;

    /**
     * Starts at 0 and is handed out by nextTransactionId.
     */
    private int transactionId;

    @Override
    protected UTResult initDevice(UTNodeConnectBase connectBase) {

        UTNodeConnectUsb connectUsb = (UTNodeConnectUsb) connectBase;

        this.mDeviceVendor = connectUsb.getDevice().getVendorId();
        this.deviceConnection = connectUsb.getDeviceConnection();
        this.deviceBulkIn = connectUsb.getDeviceBulkIn();
        this.deviceBulkOut = connectUsb.getDeviceBulkOut();

        int outMax = this.deviceBulkIn.getMaxPacketSize();
        int inMax = this.deviceBulkOut.getMaxPacketSize();

        // Each packet size must lie in 1..65535. If the first check fails the second is not
        // reached, and either failure returns 10004 before any buffer is allocated, so
        // createConnectDevice returns without starting the worker.
        if (outMax <= 0 || outMax > 65535) {
            return UTTool.createResult(10004, String.format(Locale.CHINA, "相机连接初始化异常~：out -> %d", outMax));
        } else if (inMax <= 0 || inMax > 65535) {
            return UTTool.createResult(10004, String.format(Locale.CHINA, "相机连接初始化异常~：in -> %d", inMax));
        }

        // Sized to one packet of the larger maximum, for example 512 bytes when both endpoints
        // report 512.
        this.smallIn = ByteBuffer.allocate(Math.max(inMax, outMax));
        this.smallIn.order(ByteOrder.LITTLE_ENDIAN);

        this.bigIn1 = ByteBuffer.allocate(bigInSize);
        this.bigIn1.order(ByteOrder.LITTLE_ENDIAN);

        this.bigIn2 = ByteBuffer.allocate(bigInSize);
        this.bigIn2.order(ByteOrder.LITTLE_ENDIAN);

        this.bigIn3 = ByteBuffer.allocate(bigInSize);
        this.bigIn3.order(ByteOrder.LITTLE_ENDIAN);

        this.fullIn = ByteBuffer.allocate(fullInSize);
        this.fullIn.order(ByteOrder.LITTLE_ENDIAN);

        // Each call builds a new UsbRequest on the same connection and bulk-in endpoint.
        inRequest1 = createInRequest(connectUsb.getDeviceConnection(), deviceBulkIn);
        inRequest2 = createInRequest(connectUsb.getDeviceConnection(), deviceBulkIn);
        inRequest3 = createInRequest(connectUsb.getDeviceConnection(), deviceBulkIn);

        return UTTool.createResultSuccess();
    }

    private UsbRequest createInRequest(UsbDeviceConnection deviceConnection, UsbEndpoint deviceBulkIn) {
        UsbRequest r = new UsbRequest();
        r.initialize(deviceConnection, deviceBulkIn);
        return r;
    }

    public int getDeviceVendor() {
        return mDeviceVendor;
    }

    public UsbDeviceConnection getDeviceConnection() {
        return deviceConnection;
    }

    public UsbEndpoint getDeviceBulkOut() {
        return deviceBulkOut;
    }

    public UsbEndpoint getDeviceBulkIn() {
        return deviceBulkIn;
    }

    public UsbRequest getInRequest1() {
        return inRequest1;
    }

    public UsbRequest getInRequest2() {
        return inRequest2;
    }

    public UsbRequest getInRequest3() {
        return inRequest3;
    }

    public ByteBuffer getBigIn1() {
        return bigIn1;
    }

    public ByteBuffer getBigIn2() {
        return bigIn2;
    }

    public ByteBuffer getBigIn3() {
        return bigIn3;
    }

    public ByteBuffer getSmallIn() {
        return smallIn;
    }

    public ByteBuffer getFullIn() {
        return fullIn;
    }

    /**
     * fullIn and fullInSize are set independently; neither setter updates the other.
     */
    public void setFullIn(ByteBuffer fullIn) {
        this.fullIn = fullIn;
    }

    public int getFullInSize() {
        return fullInSize;
    }

    public void setFullInSize(int fullInSize) {
        this.fullInSize = fullInSize;
    }

    public int getBigInSize() {
        return bigInSize;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * 先使用，后增加
     *
     * @return int
     */
    public int nextTransactionId() {
        // Post-increment returns the current id and then advances it, so a value of 5 returns 5
        // and leaves 6; past Integer.MAX_VALUE it wraps to negative.
        return transactionId++;
    }

}
