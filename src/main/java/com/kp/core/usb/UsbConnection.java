/*
 * Holds one opened USB PTP interface: the device, its connection, its bulk-in, bulk-out and
 * interrupt-in endpoints, and the reusable buffers PtpCommand reads into. smallIn carries outgoing
 * commands and first packets. fullIn assembles whole containers and is swapped for a larger buffer
 * when a container exceeds fullInSize. bigIn1 to bigIn3 receive chunks from the three UsbRequests
 * that PtpCommand keeps in flight, and all buffers are little-endian.
 */
package com.kp.core.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UsbConnection {
  private final UsbDevice usbDevice;
  private final UsbDeviceConnection usbDeviceConnection;
  public final UsbEndpoint interruptIn;
  private final UsbEndpoint deviceBulkIn;
  private final UsbEndpoint deviceBulkOut;
  private final int timeout;
  /**
   * Largest chunk queued on one UsbRequest. bigIn1 to bigIn3 are allocated at this size, so a new
   * value also needs matching buffers set through setBigIn1 to setBigIn3.
   */
  private int bigInSize;//初始化后不要频繁变动
  /**
   * Capacity of fullIn; PtpCommand updates it together with fullIn whenever a longer container
   * arrives.
   */
  private int fullInSize;//初始化后不要频繁变动
  private final ByteBuffer smallIn;
  private ByteBuffer fullIn;
  private ByteBuffer bigIn1;
  private ByteBuffer bigIn2;
  private ByteBuffer bigIn3;
  private UsbRequest inRequest1 = null;
  private UsbRequest inRequest2 = null;
  private UsbRequest inRequest3 = null;

  public UsbConnection(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection,
                       UsbEndpoint deviceBulkIn,
                       UsbEndpoint deviceBulkOut,
                       UsbEndpoint interruptIn
  ) {
    this.interruptIn = interruptIn;
    this.usbDevice = usbDevice;
    this.usbDeviceConnection = usbDeviceConnection;
    this.deviceBulkIn = deviceBulkIn;
    this.deviceBulkOut = deviceBulkOut;
    int deviceBulkInPacketSize = deviceBulkIn.getMaxPacketSize();
    int deviceBulkOutPacketSize = deviceBulkOut.getMaxPacketSize();

    //如果出现数据太大的处理办法
    fullInSize = 1024 * 16;
    //这个是使用的BUF大小
    bigInSize = 1024 * 16;

    //三个READ，写入到big里面
    inRequest1 = createInRequest();
    inRequest2 = createInRequest();
    inRequest3 = createInRequest();

    // Sized for one packet in either direction, because it serves both as the command buffer and
    // as the first-read buffer.
    smallIn = ByteBuffer.allocate(Math.max(deviceBulkInPacketSize, deviceBulkOutPacketSize));
    smallIn.order(ByteOrder.LITTLE_ENDIAN);

    bigIn1 = ByteBuffer.allocate(bigInSize);
    bigIn1.order(ByteOrder.LITTLE_ENDIAN);
    bigIn2 = ByteBuffer.allocate(bigInSize);
    bigIn2.order(ByteOrder.LITTLE_ENDIAN);

    bigIn3 = ByteBuffer.allocate(bigInSize);
    bigIn3.order(ByteOrder.LITTLE_ENDIAN);

    fullIn = ByteBuffer.allocate(fullInSize);
    fullIn.order(ByteOrder.LITTLE_ENDIAN);

    // bulkTransfer takes its timeout in milliseconds, so each synchronous transfer waits up to 3
    // seconds.
    this.timeout = 3000;
  }

  /**
   * Each request is bound to the bulk-in endpoint, so every queued read comes from that endpoint.
   */
  private UsbRequest createInRequest() {
    UsbRequest request = new UsbRequest();
    request.initialize(usbDeviceConnection, deviceBulkIn);
    return request;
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

}
