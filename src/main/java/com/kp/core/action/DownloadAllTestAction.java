/*
 * Gathers the JPG handles of every storage and downloads each one synchronously while the camera's
 * test flag stays set, posting a progress event after every file.
 */
package com.kp.core.action;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.CameraStorageInfo;
import com.kp.core.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadAllTestAction extends CameraAction {
    public DownloadAllTestAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        HashMap<Integer, CameraStorageInfo> storageMap = camera.getStorages();
        List<Integer> handles = new ArrayList<>();
        // Handles are appended storage by storage in the HashMap's iteration order.
        storageMap.forEach((storageId, storageInfo) -> handles.addAll(storageInfo.jpgHandlers));

        LogHelper.i("DownloadAllTestAction~~~~" + camera.inTest + "_" + handles.size() + "_" + storageMap.size());
        long start = System.currentTimeMillis();
        for (int i = 0; i < handles.size(); i++) {
            // The flag is checked before each download, so clearing it elsewhere stops the loop at
            // the next file.
            if (camera.inTest) {
                camera.getObjectSync(handles.get(i));
                long now = System.currentTimeMillis();
                // The index is zero-based, so after the first of 10 files the text reads "0/10".
                // The bytes are integer-divided into whole megabytes (5242880 gives 5 M) and the
                // seconds are truncated.
                camera.notifyEvent("DownloadAllTest", String.format("%d/%d, %d M, use %d s", i, handles.size(),
                        camera.testOriginBytes / (1024 * 1024), (now - start) / 1000));
            } else {
                return;
            }
        }
        // Reached only when every handle was downloaded. An early return leaves the flag and the
        // byte counter unchanged.
        camera.inTest = false;
        camera.testOriginBytes = 0;
    }
}
