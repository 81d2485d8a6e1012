/*
 * Flags, all false until set, that record which PTP operations the connected camera supports. The
 * comments give each flag's operation code.
 */
package com.kp.core;

public class SupportedOperation {
    public boolean getStorageIds = false; //操作码：0x1004
    public boolean getStorageInfo = false; //操作码：0x1005
    public boolean getNumObjects = false; //操作码：0x1006
    public boolean getObjectHandles = false; //操作码：0x1007
    public boolean getObjectInfo = false; //操作码：0x1008
    public boolean getThumb = false; //操作码：0x100A
    public boolean getObject = false; //操作码：0x1009
    public boolean eventCheck = false;
    public boolean completeEvent = false;
}
