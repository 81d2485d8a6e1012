/*
 * Opens the camera session and calls onSessionOpened when it succeeds. Failures go to
 * onInitFailed, with the USB response code or with 0 over Wi-Fi. The FTP transport needs no
 * session and reports it opened at once.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.CameraManufacturer;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.camera.SonyCamera;
import com.rallerel.utime.ptp.usb.command.CloseSessionCommand;
import com.rallerel.utime.ptp.usb.command.OpenSessionCommand;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

public class OpenSessionAction extends CameraAction {
    public OpenSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    protected void executeUsb(UsbCamera camera) {
        OpenSessionCommand command = new OpenSessionCommand(camera);
        command.execute();
        // 0x2001 opens the session, and 0x2019 hands this action to onDeviceBusy. For 0x201E, Sony
        // bodies are treated as opened, while others close the session and open it again. Any
        // other code fails with the "-1" message.
        switch (command.getResponseCode()) {
            case 0x2001:
                onUsbSessionOpened(camera);
                break;
            case 0x2019:
                camera.onDeviceBusy(this, true);
                break;
            case 0x201E:
                if (camera instanceof SonyCamera) {
                    onUsbSessionOpened(camera);
                } else {
                    CloseSessionCommand closeCommand = new CloseSessionCommand(camera);
                    closeCommand.execute();
                    // Only one reopen attempt is made. A failed close fails the init as a failed
                    // reopen does.
                    if (closeCommand.executeSuccessful()) {
                        OpenSessionCommand openCommand = new OpenSessionCommand(camera);
                        openCommand.execute();
                        if (openCommand.executeSuccessful()) {
                            onUsbSessionOpened(camera);
                        } else {
                            this.camera.onInitFailed(openCommand.getResponseCode(), "session开启失败-2，请重启相机后重试~");
                        }
                    } else {
                        this.camera.onInitFailed(closeCommand.getResponseCode(), "session开启失败-2，请重启相机后重试~");
                    }
                }
                break;
            default:
                this.camera.onInitFailed(command.getResponseCode(), "session开启失败-1，请重启相机后重试~");
                break;
        }
    }

    /**
     * USB success goes through this protected hook, so a subclass can run extra steps before the
     * camera is told the session is open.
     */
    protected void onUsbSessionOpened(UsbCamera camera) {
        camera.onSessionOpened();
    }

    @Override
    protected void executeWifi(WifiCamera camera) {
        try {
            // A session id of 0 means failure. The id is stored before the Canon steps because PC
            // mode and event mode are both sent with it, and both must succeed before
            // onSessionOpened.
            long sid = WifiPtpHandler.openSession(camera.getHandlerId());
            if (sid != 0L) {
                camera.setSessionId(sid);
                if (camera.getManufacturer() == CameraManufacturer.CANON) {
                    if (WifiPtpHandler.setPcMode(camera.getSessionId())) {
                        if (WifiPtpHandler.setEventMode(camera.getSessionId())) {
                            camera.onSessionOpened();
                        } else {
                            camera.onInitFailed(0, "session开启失败，请重启相机后重试~");
                        }
                    } else {
                        camera.onInitFailed(0, "session开启失败，请重启相机后重试~");
                    }
                } else {
                    camera.onSessionOpened();
                }
            } else {
                camera.onInitFailed(0, "session开启失败，请重启相机后重试~");
            }
        } catch (Exception e) {
            camera.onInitFailed(0, "session开启异常，请重启相机后重试~");
        }
    }

    @Override
    protected void executeFtp(FtpCamera camera) {
        // FTP has no session step, so the camera is reported as opened straight away.
        camera.onSessionOpened();
    }
}
