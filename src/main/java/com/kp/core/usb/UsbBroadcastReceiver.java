/*
 * Handles USB attach and detach broadcasts. An attach records the time, marks that permission must
 * be requested and clears CameraHelper.inCreateLock. A detach hands over to
 * UsbPtpService.onUsbDetached and drops the pending permission request; any other action is
 * ignored.
 */
package com.kp.core.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.kp.core.CameraHelper;
import com.kp.core.util.LogHelper;

public class UsbBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    switch (action) {
      case UsbManager.ACTION_USB_DEVICE_ATTACHED:
        LogHelper.i("USB设备插入");
        UsbPtpService.lastRequestPermissionTimer = System.currentTimeMillis();
        UsbPtpService.needRequestPermission = true;
        CameraHelper.inCreateLock.set(false);
        break;
      case UsbManager.ACTION_USB_DEVICE_DETACHED:
        LogHelper.i("USB设备拔出");
        UsbPtpService.onUsbDetached(context);
        UsbPtpService.needRequestPermission = false;
        break;
      default:
        break;
    }
  }
}
