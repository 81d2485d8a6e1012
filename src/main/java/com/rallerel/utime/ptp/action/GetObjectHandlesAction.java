/*
 * Fetches the object handle list of each requested storage id and hands it to
 * camera.onObjectHandlesGot along with an empty second list, then reports the connection. It works
 * over USB commands, PTP over Wi-Fi, or an FTP history. USB and Wi-Fi pass 0x3801 as the argument
 * to both the count and the handle request.
 */
package com.rallerel.utime.ptp.action;

import com.rallerel.utime.MainLog;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraAction;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.ptp.usb.UsbCamera;
import com.rallerel.utime.ptp.usb.command.GetObjectHandlesCommand;
import com.rallerel.utime.ptp.usb.command.GetObjectNumberCommand;
import com.rallerel.utime.ptp.wifi.FtpCamera;
import com.rallerel.utime.ptp.wifi.WifiCamera;
import com.rallerel.utime.ptp.wifi.WifiFtpService;
import com.rallerel.utime.ptp.wifi.WifiPtpHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class GetObjectHandlesAction extends CameraAction {
    private final List<Integer> storageIdList;

    public GetObjectHandlesAction(Camera camera, List<Integer> storageIdList) {
        super(camera);
        this.storageIdList = storageIdList;
    }

    @Override
    protected void executeUsb(UsbCamera camera) {
        // USB stops at the first storage whose count or handle command fails. Storages handled
        // before that have already been reported, and the flag then chooses between
        // onCameraConnected and onInitFailed(-1).
        boolean success = true;
        for (int storageId : storageIdList) {
            MainLog.getInstance().save(new MainLog.LogMap("executeUsb", "GetObjectHandlesCommand " + storageId));
            GetObjectNumberCommand getObjectNumberCommand = new GetObjectNumberCommand(camera, storageId, 0x3801);
            getObjectNumberCommand.execute();
            if (getObjectNumberCommand.executeSuccessful()) {
                // A count of zero or less skips the handle command entirely and reports empty
                // lists for that storage.
                if (getObjectNumberCommand.getObjectsNumber() <= 0) {
                    camera.onObjectHandlesGot(storageId, new ArrayList<>(), new ArrayList<>());
                } else {
                    // Takes the same 0x3801 argument as the count command.
                    GetObjectHandlesCommand command = new GetObjectHandlesCommand(camera, storageId, 0x3801);
                    command.execute();
                    if (command.executeSuccessful()) {
                        camera.onObjectHandlesGot(storageId, Arrays.stream(command.getObjectHandles()).boxed().collect(Collectors.toList()), new ArrayList<>());
                    } else {
                        success = false;
                        break;
                    }
                }
            } else {
                success = false;
                break;
            }
        }
        if (success) {
            this.camera.onCameraConnected();
        } else {
            camera.onInitFailed(-1, "读取存储卡内照片失败，请检查存储卡后重试。");
        }
    }

    @Override
    protected void executeWifi(WifiCamera camera) {
        // Over Wi-Fi, each storage is tried independently. A null result or an exception reports
        // onInitFailed, but the loop goes on, and onCameraConnected is still called after it.
        storageIdList.forEach(storageId -> {
            try {
                int[] handles = WifiPtpHandler.getObjectHandles(camera.getSessionId(), storageId, (short) 0x3801);
                if (handles != null) {
                    camera.onObjectHandlesGot(storageId, Arrays.stream(handles).boxed().collect(Collectors.toList()), new ArrayList<>());
                } else {
                    camera.onInitFailed(0, "读取存储卡内照片失败，请重启相机后重试~");
                }
            } catch (Exception e) {
                camera.onInitFailed(0, "读取存储卡内照片异常，请重启相机后重试~");
            }
        });
        this.camera.onCameraConnected();
    }

    @Override
    protected void executeFtp(FtpCamera camera) {
        // WifiFtpService.getObjectHandles takes no storage id, so every storage id receives the
        // same list. The handles are reported first, then each object's info is passed on under
        // its own handle.
        storageIdList.forEach(storageId -> {
            try {
                List<PhotoObjectInfo> objects = WifiFtpService.getObjectHandles();
                camera.onObjectHandlesGot(storageId, objects.stream().map(info -> info.objectHandler).collect(Collectors.toList()), new ArrayList<>());
                objects.forEach(object -> camera.onObjectInfoGot(object.objectHandler, object));
            } catch (Exception e) {
                camera.onInitFailed(0, "读取FTP历史记录异常，请清理缓存后重试~");
            }
        });
        this.camera.onCameraConnected();
    }
}
