/*
 * Walks the given storage ids in order. For each one it counts the objects of format 0x3801,
 * fetches their handles when the count is positive, and reports the handles through
 * onObjectHandlesGot with a flag that marks whether the storage answered. On a Canon camera, a
 * second storage whose list equals the first storage's list is reported as empty.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.camera.CanonCamera;
import com.kp.core.usb.command.GetObjectHandlesCommand;
import com.kp.core.usb.command.GetObjectNumberCommand;
import com.kp.core.util.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 相机获取图片ID列表
 */
public class GetObjectHandlesAction extends CameraAction {

    /**
     * List order matters: the position of each id decides which storage is first and which is
     * second in the Canon comparison.
     */
    private final List<Integer> storageIdList;

    public GetObjectHandlesAction(Camera camera, List<Integer> storageIdList) {
        super(camera);
        this.storageIdList = storageIdList;
    }

    @Override
    public void execute() {
        // storageIndex counts storages visited, starting at 1. firstStorageHandles can only hold
        // the first storage's list.
        int storageIndex =0;
        int[] firstStorageHandles =null;
        for(int storageId:this.storageIdList){
            storageIndex++;
            long timeMillis = System.currentTimeMillis();
            // The elapsed time logged below covers only this count command.
            GetObjectNumberCommand command = new GetObjectNumberCommand(camera, storageId, 0x3801);
            command.execute();
            if(command.executeSuccessful()) {
                LogHelper.netLog(camera.albumId, "PTP", "有效存储卡:" + Integer.toHexString(storageId) + ",JPG数量:" + command.getObjectsNumber()+" use "+(System.currentTimeMillis() - timeMillis));
                // A zero count skips the list fetch, and the storage is reported as valid with
                // empty lists.
                if (command.getObjectsNumber() > 0) {
                        GetObjectHandlesCommand handlesCommand = new GetObjectHandlesCommand(camera, storageId, 0x3801);
                        handlesCommand.execute();
                        if(handlesCommand.executeSuccessful()) {
                            // firstStorageHandles is set only when the first storage reports
                            // objects and its list fetch succeeds. Otherwise it stays null.
                            if (storageIndex == 1) {
                                firstStorageHandles = handlesCommand.getObjectHandles();
                            }
                            //佳能第二张存储卡列表与第一张相同时，按空列表处理
                            if (storageIndex == 2 && camera instanceof CanonCamera
                                    && Arrays.equals(handlesCommand.getObjectHandles(), firstStorageHandles)) {
                                camera.onObjectHandlesGot(storageId, new ArrayList<>(), new ArrayList<>(), true);
                            } else {
                                camera.onObjectHandlesGot(storageId, Arrays.stream(handlesCommand.getObjectHandles()).boxed()
                                        .collect(Collectors.toList()), new ArrayList<>(), true);
                            }
                        }else{
                            // A failed list fetch is only logged, so no onObjectHandlesGot call is
                            // made for this storage. The number of callbacks can therefore be
                            // smaller than the number of storage ids.
                            LogHelper.netLog(camera.albumId, "PTP", "获取列表失败," + handlesCommand.getResponseCode());
                        }
                }else {
                        camera.onObjectHandlesGot(storageId, new ArrayList<>(), new ArrayList<>(), true);
                    }
            }else{
                LogHelper.netLog(camera.albumId, "PTP", "无效存储卡:" + Integer.toHexString(storageId) + ",原因:" + command.getResponseStr()+"(不进行拦截处理)");
                // The false flag marks the storage as unreadable. It is still reported with empty
                // lists, so the loop goes on to the next storage.
                camera.onObjectHandlesGot(storageId, new ArrayList<>(), new ArrayList<>(), false);
            }


        }
    }
}
