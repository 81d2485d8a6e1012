/*
 * Fetches the camera's device description and hands it to the camera through onDeviceInfoGot, or
 * reports onInitFailed with a reason. USB runs a GetDeviceInfo command and Wi-Fi asks the PTP
 * handler. FTP builds a fixed description without contacting the camera.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.model.DeviceInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.GetDeviceInfoCommand;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

import java.util.Arrays;

public class GetDeviceInfoAction extends CameraAction {

  public GetDeviceInfoAction(Camera camera) {
    super(camera);
  }

  @Override
  protected void executeUsb(UsbCamera camera) {

    MainLog.getInstance().save(new MainLog.LogMap("executeUsb", "GetDeviceInfoCommand"));

    GetDeviceInfoCommand getDeviceInfoCommand = new GetDeviceInfoCommand(camera);
    getDeviceInfoCommand.execute();

    if (getDeviceInfoCommand.executeSuccessful()) {

      camera.onDeviceInfoGot(getDeviceInfoCommand.getDeviceInfo());

      // Logs the supported operation, event, property and image-format codes; GetObjectAction
      // later searches mOperationsSupported for GetThumb support.
      MainLog.getInstance().save(new MainLog.LogMap("executeUsb", "GetDeviceInfoCommand mOperationsSupported:" + Arrays.toString(getDeviceInfoCommand.getDeviceInfo().mOperationsSupported)));
      MainLog.getInstance().save(new MainLog.LogMap("executeUsb", "GetDeviceInfoCommand mEventsSupported:" + Arrays.toString(getDeviceInfoCommand.getDeviceInfo().mEventsSupported)));
      MainLog.getInstance().save(new MainLog.LogMap("executeUsb", "GetDeviceInfoCommand mDevicePropertiesSupported:" + Arrays.toString(getDeviceInfoCommand.getDeviceInfo().mDevicePropertiesSupported)));
      MainLog.getInstance().save(new MainLog.LogMap("executeUsb", "GetDeviceInfoCommand mImageFormats:" + Arrays.toString(getDeviceInfoCommand.getDeviceInfo().mImageFormats)));

    } else {
      // The failure message carries the response code and the hasDataToRecv flag, so a failed
      // exchange can be told apart from an empty one.
      camera.onInitFailed(getDeviceInfoCommand.getResponseCode(), "usb 获取相机信息失败，请重启相机后重试~" +getDeviceInfoCommand.getResponseCode()+"__"+getDeviceInfoCommand.hasDataToRecv);
    }

  }

  @Override
  protected void executeWifi(WifiCamera camera) {
    try {
      DeviceInfo deviceInfo = WifiPtpHandler.getDeviceInfo(camera.getHandlerId());
      if (deviceInfo != null) {
        camera.onDeviceInfoGot(deviceInfo);
      } else {
        // Wi-Fi gives no response code, so a null result and an exception both report 0.
        camera.onInitFailed(0, "获取相机信息失败，请重启相机后重试~");
      }
    } catch (Exception e) {
      camera.onInitFailed(0, "获取相机信息异常，请重启相机后重试~");
    }
  }

  @Override
  protected void executeFtp(FtpCamera camera) {
    DeviceInfo deviceInfo = new DeviceInfo();
    // The events list is set to an empty array rather than left unset. The serial number feeds the
    // per-device folder that GetObjectAction builds from mSerialNumber.
    deviceInfo.mEventsSupported = new int[]{};
    deviceInfo.mManufacturer = "FTP";
    deviceInfo.mModel = "FTP";
    deviceInfo.mSerialNumber = "FTP-Camera";

    camera.onDeviceInfoGot(deviceInfo);
  }

}
