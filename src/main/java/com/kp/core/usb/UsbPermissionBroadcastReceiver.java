/*
 * Forwards every USB permission result broadcast unchanged, with its context, to
 * UsbPtpService.onUsbPermission.
 */
package com.kp.core.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UsbPermissionBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    UsbPtpService.onUsbPermission(context, intent);
  }
}
