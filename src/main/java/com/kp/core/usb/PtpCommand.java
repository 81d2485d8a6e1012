/*
 * Runs one PTP transaction over USB bulk endpoints. A subclass writes the command container in
 * encodeCommand, usually through the protected overloads, which take the next transaction id from
 * the camera; when hasDataToSend is set, encodeData supplies a data container that is sent next.
 * Incoming containers are then read until a response or other non-data container arrives. A data
 * container is copied into dataBuffer and passed to decodeData after the loop, while a response
 * sets responseCode and goes to decodeResponse. Every buffer comes from the camera's shared
 * UsbConnection, so transactions on one connection have to run one at a time.
 */
package com.kp.core.usb;

import com.kp.core.Camera;
import com.kp.core.PacketUtil;
import com.kp.core.PtpConstants;
import com.kp.core.util.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class PtpCommand {
  /**
   * When true, encodeData runs after the command is sent, and its container goes out as a second
   * bulk transfer.
   */
  public boolean hasDataToSend;
  /**
   * While false, hasResponseReceived reports false whatever has arrived; receivedRead sets it back
   * to true on each data container.
   */
  public boolean hasDataToRecv = true;
  protected int responseCode;
  /**
   * Set by receivedRead on a response or any other non-data container; this is what ends the
   * receive loops.
   */
  private boolean hasResponseReceived;
  /**
   * Copy of the last data container, positioned just past its 12-byte header; reset leaves it in
   * place.
   */
  private ByteBuffer dataBuffer = null;
  protected final Camera camera;

  protected PtpCommand(Camera camera) {
    this.camera = camera;
  }

  private String getTag(String append) {
    return "PTP_PACKET " + this + " | " + append + " --->";
  }

  /**
   * Writes the whole array to bulk-out, resuming at offset sent after each partial transfer.
   * Returns data.length on success, or the first zero or negative transfer result.
   */
  public int usbSend(byte[] data) {
    UsbConnection usbConnection = ((UsbCamera) camera).getUsbConnection();
    int sent = 0;
    while (sent < data.length) {
      int numBytesSent = usbConnection.getUsbDeviceConnection()
          .bulkTransfer(usbConnection.getDeviceBulkOut(), data, sent, data.length - sent, usbConnection.getTimeout());
      if (numBytesSent <= 0) { // send error
        LogHelper.i(getClass().getSimpleName() + "  send " + numBytesSent);
        return numBytesSent;
      }
      sent += numBytesSent;
    }

    return sent;
  }

  /**
   * Reads one container into the connection's fullIn. The first read of one max packet must hold
   * the 12-byte header, and later reads are appended at numBytesReceived until the declared length
   * is reached. Returns the bytes received, or 0 when the first read got fewer than 12 bytes
   * (fullIn is left untouched). It returns the negative bulkTransfer result on failure, and -1
   * when the header declares fewer than 12 bytes.
   */
  public int usbRecv() {
    UsbConnection usbConnection = ((UsbCamera) camera).getUsbConnection();
    int bulkInPacketSize = usbConnection.getDeviceBulkIn().getMaxPacketSize();
    byte[] recvBytes = new byte[bulkInPacketSize];
    int numBytesReceived = usbConnection.getUsbDeviceConnection()
        .bulkTransfer(usbConnection.getDeviceBulkIn(), recvBytes, bulkInPacketSize, usbConnection.getTimeout());
    if (numBytesReceived < 0) { // receive error
      LogHelper.i(getClass().getSimpleName() + " recv " + numBytesReceived);
      return numBytesReceived;
    }
    int numBytesTotal = 0;
    // process to camera response. (may take multiple usb bulk packets)
    if (numBytesReceived >= 12) {
      // container header must be encapsulated in the same bulk
      // 4-byte length *container_length* of type `uint32_t`,
      // 2-byte type of type enum PTP_USB_CONTAINER_TYPE,
      ByteBuffer wrapper = ByteBuffer.wrap(recvBytes);
      wrapper.order(ByteOrder.LITTLE_ENDIAN);

      // The first header field is the container length, header included.
      int containerBytes = wrapper.getInt();
      if (containerBytes < 12) {
        LogHelper.i(getClass().getSimpleName() + " recv container length " + containerBytes);
        return -1;
      }

      // apply a larger buffer
      if (containerBytes > usbConnection.getFullInSize()) {
        // fullIn is replaced rather than resized, so callers must fetch it again through getFullIn
        // after this method returns.
        usbConnection.setFullInSize(enlargedInSize(containerBytes));
        usbConnection.setFullIn(ByteBuffer.allocate(usbConnection.getFullInSize()));
        usbConnection.getFullIn().order(ByteOrder.LITTLE_ENDIAN);
      }

      ByteBuffer bb = usbConnection.getFullIn();
      bb.position(0);
      bb.limit(containerBytes);

      // Math.min keeps a first packet that is longer than the declared container from writing past
      // the limit.
      bb.put(recvBytes, 0, Math.min(numBytesReceived, containerBytes));
      while (numBytesReceived < containerBytes) {
        // whole packets still missing, at most 120 packets per transfer
        int numBytesRequiredToReceiveFinalUsbBulk = (int) Math.ceil((containerBytes - numBytesReceived) * 1.0 / bulkInPacketSize) * bulkInPacketSize;
        // Example with 512-byte packets: for a 2000-byte container with 512 bytes in hand, the
        // missing 1488 bytes round up to 3 packets, so 1536 bytes are requested. That is below the
        // 61440-byte cap.
        numBytesRequiredToReceiveFinalUsbBulk = Math.min(numBytesRequiredToReceiveFinalUsbBulk, bulkInPacketSize * 120);

        int numBytesRead = usbConnection.getUsbDeviceConnection()
            .bulkTransfer(usbConnection.getDeviceBulkIn(),
                bb.array(),
                numBytesReceived,
                numBytesRequiredToReceiveFinalUsbBulk,
                usbConnection.getTimeout());
        // A zero-byte read is not treated as an error: the loop retries without advancing.
        if (numBytesRead < 0) { // receive error
          LogHelper.i(getClass().getSimpleName() + "  recv " + numBytesRead + ", want " + numBytesRequiredToReceiveFinalUsbBulk);
          return numBytesRead;
        } else if (numBytesRead > 0) {
          numBytesReceived += numBytesRead;
        }
      }

      // Rewound so the reader sees exactly one container, starting at its header.
      bb.position(0);
      bb.limit(containerBytes);
      numBytesTotal = numBytesReceived;
    }

    return numBytesTotal;
  }

  /**
   * Same exchange as executeUSB, but with blocking usbSend and usbRecv. Any non-positive usbRecv
   * result returns before decodeData runs, and the device is not disconnected.
   */
  public void executeUSB1() {
    UsbCamera usbCamera = (UsbCamera) camera;

    UsbConnection usbConnection = usbCamera.getUsbConnection();

    ByteBuffer buf = usbCamera.getUsbConnection().getSmallIn();
    buf.order(ByteOrder.LITTLE_ENDIAN); // PTP is LITTLE-Endian
    buf.clear();

    encodeCommand(buf);
    // Only the bytes encodeCommand wrote, up to buf.position(), are sent, not the whole buffer.
    byte[] commandData = new byte[buf.position()];
    System.arraycopy(buf.array(), 0, commandData, 0, commandData.length);
    usbSend(commandData);

    if (hasDataToSend) {
      buf = ByteBuffer.allocate(usbConnection.getDeviceBulkOut().getMaxPacketSize());
      buf.order(ByteOrder.LITTLE_ENDIAN);
      encodeData(buf);

      byte[] senddata = new byte[buf.position()];
      System.arraycopy(buf.array(), 0, senddata, 0, senddata.length);

      usbSend(senddata);
    }

    // Event and response containers both end this loop; data containers keep it going.
    while (!hasResponseReceived()) {
      // 0 means no container arrived (under 12 bytes), so the buffer still holds the last one
      if (usbRecv() <= 0) {
        return;
      }
      // recv container (response/data/event)
      receivedRead(usbConnection.getFullIn());
    }

    // decodeData gets the buffer at the payload start, with the container length as its limit.
    if (dataBuffer != null) {
      decodeData(dataBuffer, dataBuffer.limit());
    }
  }

  /**
   * Sends the command, and optionally the data container, each with a single bulkTransfer. It then
   * reads containers until a response arrives, pipelining long ones through three queued
   * UsbRequests. Any exception is logged and swallowed, including an interrupted wait. Callers
   * therefore learn of failure only through responseCode and executeSuccessful, and responseCode
   * stays 0 after a reset.
   */
  public void executeUSB() {
    try {
      UsbCamera usbCamera = (UsbCamera) camera;

      UsbConnection usbConnection = usbCamera.getUsbConnection();

      // smallIn was made little-endian when the connection was built, so no order call is needed
      // here.
      ByteBuffer buf = usbCamera.getUsbConnection().getSmallIn();
      buf.clear();

      encodeCommand(buf);
      int commandDataPosition = buf.position();
      byte[] commandData = buf.array();
      //发送命令
      int sent = usbConnection.getUsbDeviceConnection()
          .bulkTransfer(usbConnection.getDeviceBulkOut(),
              commandData,
              commandDataPosition,
              usbConnection.getTimeout());
      // A send shorter than the container counts as a lost device: interface 0 is released, the
      // connection is closed and the camera is told with code 6.
      if (sent < commandDataPosition) {
        usbConnection.getUsbDeviceConnection().releaseInterface(usbConnection.getUsbDevice().getInterface(0));
        usbConnection.getUsbDeviceConnection().close();
        LogHelper.netLog(camera.albumId, "PTP|USB", "通信失败0X1," + getClass().getSimpleName());
        usbCamera.onDeviceDisconnect(6,
            "通信失败1_" + sent);
        return;
      }

      if (hasDataToSend) {
        // The data container must fit in one bulk-out max packet; writing more throws
        // BufferOverflowException, which the outer catch logs.
        buf = ByteBuffer.allocate(usbConnection.getDeviceBulkOut().getMaxPacketSize());
        buf.order(ByteOrder.LITTLE_ENDIAN);
        encodeData(buf);
        // data with container header, so call 'position' to detect the container's length instead of `length` method (the max-packet-size).
        int senddataPosition = buf.position();
        //发送数据
        sent = usbConnection.getUsbDeviceConnection()
            .bulkTransfer(usbConnection.getDeviceBulkOut(),
                buf.array(),
                senddataPosition,
                usbConnection.getTimeout());

        if (sent < senddataPosition) {
          usbConnection.getUsbDeviceConnection().close();
          LogHelper.netLog(camera.albumId, "PTP|USB", "通信失败0X2," + getClass().getSimpleName());
          usbCamera.onDeviceDisconnect(6,
              "通信失败2_" + sent);
          return;
        }
      }
      while (!hasResponseReceived()) {
        int bulkInPacketSize = usbConnection.getDeviceBulkIn().getMaxPacketSize();
        // 读取前12字节，如果大于12 就要READ big size
        ByteBuffer bb = usbConnection.getSmallIn();
        // smallIn is sized to at least one bulk-in packet, so the full first read fits in its
        // array.
        bb.position(0);
        //读取12个字节
        int recv = 0;
        int countWait = 0;
        // Zero-byte reads retry every 10 ms with no upper bound, and countWait is only logged. A
        // negative result leaves the loop and fails the recv < 12 check below.
        while (recv == 0) {
          recv = usbConnection.getUsbDeviceConnection()
              .bulkTransfer(usbConnection.getDeviceBulkIn(),
                  bb.array(),
                  bulkInPacketSize,
                  usbConnection.getTimeout());
          if (recv > 0) {
            PacketUtil.logHexdump(getTag("RecvData" + recv), bb.array(), 0, Math.min(Math.max(recv, 16), 700));
          } else if (recv == 0) {
            countWait++;
            Thread.sleep(10);
          }
        }

        // Container header is already received. One more read will be copied to final array.
        if (recv < 12) {
          usbConnection.getUsbDeviceConnection().close();
          LogHelper.netLog(camera.albumId, "PTP|USB", "通信失败0X3," + getClass().getSimpleName() + ",countWait:" + countWait);
          usbCamera.onDeviceDisconnect(6,
              "通信失败3_" + recv);
          return;
        }

        // Limiting to recv keeps the header read within the bytes actually received; the position
        // is still 0 from above.
        bb.limit(recv);

        int containerBytes = bb.getInt();
        if (containerBytes < 12) {
          usbConnection.getUsbDeviceConnection().close();
          LogHelper.netLog(camera.albumId, "PTP|USB", "通信失败0X3," + getClass().getSimpleName() + ",countWait:" + countWait);
          usbCamera.onDeviceDisconnect(6,
              "通信失败3_" + containerBytes);
          return;
        }

        // Only containers longer than the first packet are assembled in fullIn; otherwise bb stays
        // smallIn, limited to containerBytes below.
        if (recv < containerBytes) {
          if (containerBytes > usbConnection.getFullInSize()) {
            usbConnection.setFullInSize(enlargedInSize(containerBytes));
            usbConnection.setFullIn(ByteBuffer.allocate(usbConnection.getFullInSize()));
            usbConnection.getFullIn().order(ByteOrder.LITTLE_ENDIAN);
          }

          ByteBuffer fullIn = usbConnection.getFullIn();
          fullIn.position(0);
          fullIn.put(bb.array(), 0, recv);

          int sizeBigInSize = usbConnection.getBigInSize();
          // 多流水，同时写入
          int readSize = containerBytes - recv;
          // lastA, lastB and lastC are the byte counts queued on requests 1, 2 and 3, each at most
          // bigInSize, so up to three reads are in flight.
          int lastA = 0, lastB = 0;

          lastA = Math.min(sizeBigInSize, readSize);
          lastB = Math.max(0, Math.min(sizeBigInSize, readSize - lastA));
          usbConnection.getInRequest1().queue(usbConnection.getBigIn1(), lastA);
          if (lastB > 0) {
            usbConnection.getInRequest2().queue(usbConnection.getBigIn2(), lastB);
          }

          // Example with bigInSize 16384, a 40000-byte container and a 512-byte first packet. A
          // and B each queue 16384 bytes before the loop, and the first pass queues C with 6720.
          // The pass then copies A (recv 16896), B (33280) and C (40000), queuing nothing new,
          // because remaining minus in-flight is 0.
          while (recv < containerBytes) {
            // lastC covers the bytes not already claimed by the A and B reads in flight.
            int lastC = Math.max(0, Math.min(sizeBigInSize, containerBytes - recv - lastA - lastB));
            if (lastC > 0) {
              usbConnection.getBigIn3().position(0);
              usbConnection.getInRequest3().queue(usbConnection.getBigIn3(), lastC);
            }

            if (lastA > 0) {
              // Each chunk is copied at offset recv, so the chunks land in fullIn in the A, B, C
              // order they were queued.
              usbConnection.getUsbDeviceConnection().requestWait();
              System.arraycopy(usbConnection.getBigIn1().array(), 0, fullIn.array(), recv, lastA);
              recv += lastA;
            }

            lastA = Math.max(0, Math.min(sizeBigInSize, containerBytes - recv - lastB - lastC));
            if (lastA > 0) {
              usbConnection.getBigIn1().position(0);
              usbConnection.getInRequest1().queue(usbConnection.getBigIn1(), lastA);
            }

            if (lastB > 0) {
              usbConnection.getUsbDeviceConnection().requestWait();
              System.arraycopy(usbConnection.getBigIn2().array(), 0, fullIn.array(), recv, lastB);
              recv += lastB;
            }

            lastB = Math.max(0, Math.min(sizeBigInSize, containerBytes - recv - lastA - lastC));
            if (lastB > 0) {
              usbConnection.getBigIn2().position(0);
              usbConnection.getInRequest2().queue(usbConnection.getBigIn2(), lastB);
            }

            if (lastC > 0) {
              usbConnection.getUsbDeviceConnection().requestWait();
              System.arraycopy(usbConnection.getBigIn3().array(), 0, fullIn.array(), recv, lastC);
              recv += lastC;
            }

          }

          // From here bb is the assembled container, so the limits below apply to fullIn.
          bb = fullIn;
        }
        bb.position(0);
        bb.limit(containerBytes);
        // recv container (response/data/event)
        receivedRead(bb);
      }
      if (dataBuffer != null) {
        decodeData(dataBuffer, dataBuffer.limit());
      }
    } catch (Exception e) {
      LogHelper.e(e);
    }
  }

  /**
   * Grows by half again, computed in long so it cannot overflow, capped at Integer.MAX_VALUE - 8
   * but never below containerBytes. For example, 20000 gives 30000, and 2,000,000,000 gives
   * 2,147,483,639.
   */
  private static int enlargedInSize(int containerBytes) {
    return Math.max(containerBytes, (int) Math.min(containerBytes * 3L / 2, Integer.MAX_VALUE - 8));
  }

  /**
   * For a camera other than UsbCamera nothing is sent, and responseCode keeps its current value.
   */
  public void execute() {
    if (camera instanceof UsbCamera) {
      executeUSB();
    }
  }

  /**
   * Clears response state so the same command object can run again; dataBuffer and hasDataToRecv
   * keep their values.
   */
  public void reset() {
    responseCode = 0;
    hasResponseReceived = false;
  }

  /**
   * Reads the 12-byte header (length, type, code, transaction id) from the current position, which
   * callers set to 0. Type 2 stores a data copy, and type 3 records the response code. Any other
   * type, such as an event, also ends the wait, but records no code.
   */
  public void receivedRead(ByteBuffer rsp) {
    int totalLength = rsp.getInt();

    int cType = rsp.getShort() & 0xffff;
    int cCode = rsp.getShort() & 0xffff;
    int cId = rsp.getInt();

    if (cType == 2) {
      // data
      PacketUtil.logHexdump(getTag("收到data"), rsp.array(), 0, Math.min(Math.max(rsp.remaining(), 16), 512));
      // Sized by rsp.limit(), which callers set to the container length, so the copy holds exactly
      // one container.
      dataBuffer = ByteBuffer.allocate(rsp.limit());
      dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
      rsp.position(0);
      dataBuffer.put(rsp);
      dataBuffer.flip();
      dataBuffer.position(12);
      hasDataToRecv = true;
    } else if (cType == 3) {
      // command response. Only this container is used in receiving response
      PacketUtil.logHexdump(getTag("收到Response"), rsp.array(), 0, Math.min(Math.max(rsp.remaining(), 16), 512));
      responseCode = cCode;
      // The position is just past the header, where the response parameters begin.
      decodeResponse(rsp, totalLength);
      hasResponseReceived = true;
    } else {
      hasResponseReceived = true;
    }
  }

  /**
   * Container length is 12 plus 4 per parameter: 12 here, and 16, 20 or 24 in the one-, two- and
   * three-parameter overloads. Each call uses up one transaction id.
   */
  protected void encodeCommand(ByteBuffer cmd, int operationCode) {
    int transactionId = camera.nextTransactionId();
    cmd.putInt(12); // container length
    cmd.putShort((short) 1); // type command
    cmd.putShort((short) operationCode);
    cmd.putInt(transactionId); // transaction id

    PacketUtil.logHexdump(getTag("发送数据 t = " + transactionId), cmd.array(), 12);
  }

  protected void encodeCommand(ByteBuffer cmd, int operationCode, int param1) {
    int transactionId = camera.nextTransactionId();
    cmd.putInt(16); // container length
    cmd.putShort((short) 1); // type command
    cmd.putShort((short) operationCode);
    cmd.putInt(transactionId); // transaction id
    cmd.putInt(param1);
    PacketUtil.logHexdump(getTag("发送数据 t = " + transactionId), cmd.array(), 16);
  }

  protected void encodeCommand(ByteBuffer cmd, int operationCode, int param1, int param2) {
    int transactionId = camera.nextTransactionId();
    cmd.putInt(20); // container length
    cmd.putShort((short) 1); // type command
    cmd.putShort((short) operationCode);
    cmd.putInt(transactionId); // transaction id
    cmd.putInt(param1);
    cmd.putInt(param2);
    PacketUtil.logHexdump(getTag("发送数据 t = " + transactionId), cmd.array(), 20);
  }

  /**
   * param1 follows the operation code directly at offset 8, and the container length is 8 plus its
   * length; the transaction id drawn here appears only in the log tag.
   */
  protected void encodeCommand(ByteBuffer cmd, int operationCode, byte[] param1) {
    int transactionId = camera.nextTransactionId();
    cmd.putInt(8 + param1.length); // container length
    cmd.putShort((short) 1); // type command
    cmd.putShort((short) operationCode);
    cmd.put(param1);
    PacketUtil.logHexdump(getTag("发送数据 t = " + transactionId), cmd.array(), 24);
  }

  protected void encodeCommand(ByteBuffer cmd, int operationCode, int param1, int param2, int param3) {
    int transactionId = camera.nextTransactionId();
    cmd.putInt(24); // container length
    cmd.putShort((short) 1); // type command
    cmd.putShort((short) operationCode);
    cmd.putInt(transactionId); // transaction id
    cmd.putInt(param1);
    cmd.putInt(param2);
    cmd.putInt(param3);
    PacketUtil.logHexdump(getTag("发送数据 t = " + transactionId), cmd.array(), 24);
  }

  /**
   * While hasDataToRecv is false, this reports false regardless of which containers arrived.
   */
  public boolean hasResponseReceived() {
    if (!hasDataToRecv) {
      return false;
    }
    return hasResponseReceived;
  }

  public boolean executeSuccessful() {
    return responseCode == 0x2001; // PTP response code OK
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseStr() {
    return PtpConstants.responseToString(responseCode);
  }

  /**
   * Hook for payload parsing: buf sits at offset 12, and containerLength equals its limit.
   */
  protected void decodeData(ByteBuffer buf, int containerLength) {

  }

  protected void decodeResponse(ByteBuffer buf, int containerLength) {

  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{}";
  }

  /**
   * Writes the command container into the cleared smallIn; buf.position() must end at the
   * container length, because that many bytes are sent.
   */
  public abstract void encodeCommand(ByteBuffer buf);

  /**
   * Called only when hasDataToSend is true; it must write a whole container, header included,
   * within one bulk-out packet.
   */
  public void encodeData(ByteBuffer buf) {
  }
}
