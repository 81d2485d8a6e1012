/*
 * Requests the camera's storage ids and passes them to onStorageGot. Response 0x200F is passed on
 * as an empty array, so the camera stays connected. Any other failure reports disconnect code 2.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.command.GetStorageIDsCommand;
import com.kp.core.util.LogHelper;

//获取所有的存储卡信息
public class GetStorageAction extends CameraAction {
    public GetStorageAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {

        long timeMillis = System.currentTimeMillis();

        LogHelper.netLog(camera.albumId, "PTP|照片","相机获取存储卡 开始");
        GetStorageIDsCommand command = new GetStorageIDsCommand(camera);
        command.execute();

        // Logs the raw response code for both success and failure.
        LogHelper.netLog(camera.albumId, "PTP|照片","相机获取存储卡 "+command.getResponseCode());

        if (command.executeSuccessful()) {

            camera.onStorageGot(command.getStorageIds());

        } else {
            // 读取不到存储卡时按无存储卡处理，不断开连接
            if (command.getResponseCode() == 0x200F) {
                LogHelper.netLog(camera.albumId, "PTP|照片","相机初始化 读取不到存储卡");
                // An empty array tells the camera there is no storage without ending the
                // connection.
                camera.onStorageGot(new int[0]);
            } else {
                LogHelper.netLog(camera.albumId, "PTP|照片","相机初始化 返回错误码:" + command.getResponseCode());
                camera.onDeviceDisconnect(2, "读取存储卡信息失败");
            }
        }
    }
}
