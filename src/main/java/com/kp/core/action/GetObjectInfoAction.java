/*
 * Fetches the object info for one handle, hands it to the camera, and can settle a React Native
 * promise. Successful info with a filename resolves a map of oid, captureTime and fileName. Null
 * info or an empty filename rejects the promise. A failed command resolves a map holding filename
 * "unknown".
 */
package com.kp.core.action;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.model.ObjectInfo;
import com.kp.core.usb.command.GetObjectInfoCommand;
import com.kp.core.util.LogHelper;

public class GetObjectInfoAction extends CameraAction {
    private final int objectHandler;
    /**
     * Null when the two-argument constructor is used; then only the camera is notified.
     */
    private Promise promise;

    public GetObjectInfoAction(Camera camera, int objectHandler) {
        super(camera);
        this.objectHandler = objectHandler;
    }
    public GetObjectInfoAction(Camera camera, int objectHandler, Promise promise) {
        super(camera);
        this.objectHandler = objectHandler;
        this.promise = promise;
    }

    @Override
    public void execute() {
        long timeMillis = System.currentTimeMillis();
        GetObjectInfoCommand command = new GetObjectInfoCommand(camera, objectHandler);
        command.execute();
        long timeMillis1 = System.currentTimeMillis();
        // Logs the command's duration in milliseconds.
        LogHelper.i("GetObjectInfoCommand useTime "+(timeMillis1-timeMillis));
        if (command.executeSuccessful()) {
            ObjectInfo objectInfo = command.getObjectInfo();
            if (objectInfo != null) {
                // The camera receives the info before the filename check, so it is updated even
                // when the promise is rejected below.
                camera.onObjectInfoGot(objectHandler, objectInfo);
                if(promise != null){
                    if(objectInfo ==null || objectInfo.mFilename == null || objectInfo.mFilename.isEmpty()){
                        promise.reject("无法读取","无法读取");
                    }else {
                        WritableMap map = Arguments.createMap();
                        map.putInt("oid", objectInfo.objectHandler);
                        map.putDouble("captureTime", objectInfo.captureTime);
                        map.putString("fileName",objectInfo.mFilename);
                        promise.resolve(map);
                    }
                }
            } else if (promise != null) {
                promise.reject("无法读取","无法读取");
            }
        } else {
            // A failed command resolves rather than rejects. Its map uses the key filename, while
            // the success map uses fileName.
            if (promise != null) {
                WritableMap map = Arguments.createMap();
                map.putString("filename","unknown");
                promise.resolve(map);
            }
        }
    }

}
