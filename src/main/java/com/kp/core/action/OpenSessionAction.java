/*
 * Opens a PTP session and acts on the response code. 0x2001 notifies the camera that the session
 * is open, and 0x2019 reports the camera as busy. 0x201E is accepted as-is for Sony cameras; for
 * other cameras the session is closed and opened again. Any other code reports disconnect code 14.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.camera.SonyCamera;
import com.kp.core.usb.command.CloseSessionCommand;
import com.kp.core.usb.command.OpenSessionCommand;
import com.kp.core.util.LogHelper;

// 打开相机会话
public class OpenSessionAction extends CameraAction {
    public OpenSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        OpenSessionCommand command = new OpenSessionCommand(camera);
        command.execute();

        // Formats the code as hex, so an OK response logs as 2001.
        LogHelper.netLog(camera.albumId, "PTP", "打开会话:" + String.format("%02x", command.getResponseCode()));

        switch (command.getResponseCode()) {
            case 0x2001:
                //OK
                onUsbSessionOpened(camera);
                break;
            case 0x2019:
                //忙碌
                camera.onDeviceBusy(this,true);
                break;
            case 0x201E:
                //session 已经打开了
                if (camera instanceof SonyCamera) {
                    //如果是索尼相机，直接忽略
                    onUsbSessionOpened(camera);
                } else {
                    //先关闭再打开才行
                    CloseSessionCommand closeSessionCommand = new CloseSessionCommand(camera);
                    // The reopen is attempted only after the close succeeds. A failed close goes
                    // straight to disconnect code 13.
                    closeSessionCommand.execute();
                    if (closeSessionCommand.executeSuccessful()) {
                        OpenSessionCommand command1 = new OpenSessionCommand(camera);
                        command1.execute();
                        if (command1.executeSuccessful()) {
                            onUsbSessionOpened(camera);
                        } else {
                            // Code 13 is used when the open session can't be reopened: the close
                            // or the reopen fails.
                            camera.onDeviceDisconnect(13, "会话已经打开");
                        }
                    } else {
                        camera.onDeviceDisconnect(13, "会话已经打开");
                    }
                }
                break;
            default:
                camera.onDeviceDisconnect(14, "会话开启失败");
                break;
        }
    }


    /**
     * USB会话开启后通知相机
     */
    public void onUsbSessionOpened(Camera camera) {
        camera.onSessionOpened();
    }

}
