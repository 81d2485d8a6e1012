/*
 * Polls a Wi-Fi camera for new JPEG objects. For every storage in the camera's storage map it
 * fetches the JPEG handles, records each unseen handle in that storage's list and reports it
 * through onObjectAdded. It then signals the camera as connected again. The USB path does nothing.
 */
package com.rallerel.utime.ptp.action;

import android.util.Log;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.CameraStorageInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

import java.util.Map;

public class EventCheckAction extends CameraAction {

  public EventCheckAction(Camera camera) {
    super(camera);
  }

  @Override
  protected void executeUsb(UsbCamera camera) {
  }

  @Override
  protected void executeWifi(WifiCamera camera) {
    Map<Integer, CameraStorageInfo> storageInfoMap = camera.getStorageInfoMap();
    storageInfoMap.forEach((storageId, storageInfo) -> {
      try {
        // 0x3801: JPEG object format
        int[] jpgObjectHandles = WifiPtpHandler.getObjectHandles(
          camera.getSessionId(), storageId, (short) 0x3801);
        if (jpgObjectHandles != null) {
          for (int objectHandle : jpgObjectHandles) {
            Integer newObjectHandle = objectHandle;
            // The list holds the handles already reported, so a handle seen on an earlier poll is
            // not announced twice; the contains check is a linear scan.
            if (!storageInfo.getJpgObjectHandlerList().contains(newObjectHandle)) {
              storageInfo.getJpgObjectHandlerList().add(newObjectHandle);
              this.camera.onObjectAdded(newObjectHandle, false, null);
            }
          }
        }
      } catch (Exception e) {
        // A failing storage disconnects the camera, but forEach still goes on to poll the
        // remaining storages.
        Log.i("PTP_LOG", "EventCheckAction 超时！！！！！！！！");
        CameraService.onCameraDisconnected(this.camera.getCameraId(),"wifi事件处理异常~");

      }
    });
    // Runs after every storage has been polled, unless a failed poll disconnected the camera.
    if (CameraService.getCamera() == this.camera) {
      this.camera.onCameraConnected();
    }
  }

}
