/*
 * Resolves the thumbnail for one object. When the cached info is missing, it returns without any
 * event. When the object has no thumbnail or the camera lacks operation 0x100A, it sends a
 * THUMB_SYNC event with an empty path. A cached file of the right size is reported by path.
 * Otherwise the thumbnail is fetched, and a failed fetch also sends an empty path.
 */
package com.kp.core.action;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.model.ObjectInfo;
import com.kp.core.usb.command.GetThumbCommand;
import com.kp.core.util.CommonUtil;

import java.io.File;
import java.util.Arrays;

public class GetThumbAction extends CameraAction {
    private int oid;

    public GetThumbAction(Camera camera, int oid) {
        super(camera);
        this.oid = oid;
    }

    @Override
    public void execute() {
        long timeMillis = System.currentTimeMillis();
        ObjectInfo objectInfo = camera.getObjectInfoByCache(oid);
        if (objectInfo == null) {
            // No THUMB_SYNC event is sent in this case, so a listener waiting for this oid gets no
            // answer.
            return;
        }
        // The compressed size, width and height must all be positive; any zero value means there
        // is no thumbnail.
        boolean hasThumb = objectInfo.mThumbCompressedSize > 0 && objectInfo.mThumbPixWidth > 0 && objectInfo.mThumbPixHeight > 0;
        boolean canGetThumb = hasThumb && Arrays.stream(camera.getDeviceInfo().mOperationsSupported).anyMatch(s -> s == 0x100A);
        if (!canGetThumb) {
            WritableMap dataJson = Arguments.createMap();
            dataJson.putInt("oid", oid);
            dataJson.putString("path", "");
            CommonUtil.sendEvent("THUMB_SYNC", dataJson);
            return;
        }
        //判断快速拉取的是否存在
        String quickPath = CommonUtil.getCacheThumbRootByAlbumId(camera.albumId) + objectInfo.mFilename;
        File quickFile = new File(quickPath);
        // The size must match exactly. A 12000-byte file for a 12345-byte thumbnail counts as
        // incomplete and is fetched again.
        if (quickFile.exists() && quickFile.length() == objectInfo.mThumbCompressedSize) {
            //回调给UI层
            WritableMap dataJson = Arguments.createMap();
            dataJson.putInt("oid", oid);
            dataJson.putString("path", quickPath);
            CommonUtil.sendEvent("THUMB_SYNC", dataJson);
            return;
        }
        GetThumbCommand command = new GetThumbCommand(camera,oid);
        command.execute();
        if (command.executeSuccessful()) {
            byte[] thumbData = command.getObjectBytes();
            // On success no event is sent here. The bytes go to camera.onThumbReceived.
            camera.onThumbReceived(oid, thumbData, System.currentTimeMillis() - timeMillis);
        } else {
            //空路径代表获取失败
            WritableMap dataJson = Arguments.createMap();
            dataJson.putInt("oid", oid);
            dataJson.putString("path", "");
            CommonUtil.sendEvent("THUMB_SYNC", dataJson);
        }
    }
}
