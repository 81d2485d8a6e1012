/*
 * Polls a Fuji camera for objects, but only in tether mode and only while its default storage is
 * still in the camera's storage map. It requests the object handles of format 0x3801 on that one
 * storage and reports every returned handle to the camera as added. Each successful poll therefore
 * passes on the full list, not only the handles that are new.
 */
package com.kp.core.action.fuji;

import com.kp.core.Camera;
import com.kp.core.action.EventCheckAction;
import com.kp.core.usb.camera.FujiCamera;
import com.kp.core.usb.command.GetObjectHandlesCommand;

public class FujiEventCheckAction extends EventCheckAction {

    public FujiEventCheckAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        FujiCamera fujiCamera = (FujiCamera) this.camera;
        if (!fujiCamera.isTetherMode())
            return;

        /**
         * 已经删除该存储器, 不再工作
         */
        if (this.camera.getStorages().get(fujiCamera.getDefaultStorageId()) == null)
            return;

        /**
         * 富士数码相机只监听第一个存储IDs, 因为存储器只有一个
         */
        /**
         * 轮询是否有新对象生成
         */
        GetObjectHandlesCommand cmd = new GetObjectHandlesCommand(this.camera, (fujiCamera.getDefaultStorageId()), 0x3801);
        cmd.execute();

        if (cmd.executeSuccessful()) {
            /**
             * Session 中的所有ObjectHandle
             */
            int[] objHandle_array = cmd.getObjectHandles();
            for (int objectHandle : objHandle_array) {
                camera.onObjectAdded((Integer) objectHandle);
            }
        }
    }
}
