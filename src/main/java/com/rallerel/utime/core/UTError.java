/*
 * Groups integer error codes: one common code and a block of device-operation codes.
 */
package com.rallerel.utime.core;

public interface UTError {

    interface CommonError {
        int UNKNOWN_TYPE_MSG = 1000;
    }

    interface DeviceOpError {
        /**
         * Device codes count up from this base, so DEVICE_USB_ATTACHED_ERROR is 10001 and
         * CAMERA_THREAD_RUN_ERROR is 10012; a new code takes the next offset. All of them are
         * nonzero, unlike the 0 that UTTool.checkResult treats as success.
         */
        int DEVICE_NOT_SUPPORT = 10000;
        int DEVICE_USB_ATTACHED_ERROR = DEVICE_NOT_SUPPORT + 1;
        int DEVICE_USB_PERMISSION_NULL = DEVICE_NOT_SUPPORT + 2;
        int DEVICE_USB_PERMISSION_REJECT = DEVICE_NOT_SUPPORT + 3;
        int CAMERA_INIT_ERROR = DEVICE_NOT_SUPPORT + 4;
        int GET_DEVICE_INFO_FAIL = DEVICE_NOT_SUPPORT + 5;
        int DEVICE_EXITS = DEVICE_NOT_SUPPORT + 6;
        int OPEN_SESSION_FAIL = DEVICE_NOT_SUPPORT + 7;
        int EOS_SET_PC_MODE_FAIL = DEVICE_NOT_SUPPORT + 8;
        int EOS_SET_EXTENDED_EVENT_INFO_FAIL = DEVICE_NOT_SUPPORT + 9;
        int GET_STORAGE_IDS_FAIL = DEVICE_NOT_SUPPORT + 10;
        int GET_STORAGE_EMPTY = DEVICE_NOT_SUPPORT + 11;
        int CAMERA_THREAD_RUN_ERROR = DEVICE_NOT_SUPPORT + 12;
    }
}
