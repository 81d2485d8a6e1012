/*
 * Holds a storage device id and whether it is marked usable.
 */
package com.kp.core;

/**
 * 相机储存设备
 */
public class CameraStorage {
    public int storageId; //设备id
    public boolean viable = false;
}
