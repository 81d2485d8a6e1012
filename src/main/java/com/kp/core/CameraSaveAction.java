/*
 * Carries one camera object's info and bytes, together with whether they are to be saved as a
 * thumbnail or an original.
 */
package com.kp.core;

import com.kp.core.model.ObjectInfo;

public class CameraSaveAction {

    public ObjectInfo objectInfo;
    public byte[] data;
    public SaveType saveType;

    public CameraSaveAction(ObjectInfo objectInfo, byte[] data, SaveType saveType) {
        this.objectInfo = objectInfo;
        this.data = data;
        this.saveType = saveType;
    }

    public enum SaveType {
        SAVE_THUMB, //保存缩略图
        SAVE_ORIGIN, // 保存原片
    }

}
