/*
 * Ends the camera's session for each transport: USB sends a PTP CloseSession command, Wi-Fi closes
 * the handler's connection, and FTP stops the FTP server.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.CloseSessionCommand;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiFtpService;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

public class CloseSessionAction extends CameraAction {

  public CloseSessionAction(Camera camera) {
    super(camera);
  }

  @Override
  protected void executeUsb(UsbCamera camera) {
    // Any failure is swallowed, so a failed close never reaches the caller.
    try {
      new CloseSessionCommand(camera).execute();
    } catch (Exception e) {
      // no op.
    }
  }

  @Override
  protected void executeWifi(WifiCamera camera) {
    try {
      WifiPtpHandler.closeConnect(camera.getHandlerId());
    } catch (Exception e) {
      // no op.
    }
  }

  @Override
  protected void executeFtp(FtpCamera camera) {
    // Unlike the USB and Wi-Fi paths, errors from stopping the server are not caught here.
    WifiFtpService.serverStop();
  }

}
