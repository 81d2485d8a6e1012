/*
 * Collects the file handles of one storage, split into JPG and RAW lists, plus object info keyed
 * by handle. The storage id is fixed at construction and viable starts false.
 */
package com.kp.core;

import com.kp.core.model.ObjectInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 相机储存信息
 */
public class CameraStorageInfo {
    public final List<Integer> jpgHandlers = new ArrayList<>(); //存储所有的JPG文件句柄
    public final List<Integer> rawHandlers = new ArrayList<>(); //存储所有的RAW文件句柄
    public final HashMap<Integer, ObjectInfo> objectsInfo = new HashMap<>(128); //文件额外信息
    public final int storageId;
    public boolean viable = false;

    public CameraStorageInfo(int storageId) {
        this.storageId = storageId;
    }
}
