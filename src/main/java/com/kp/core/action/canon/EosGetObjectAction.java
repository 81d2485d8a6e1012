/*
 * Downloads one Canon object by its handle in chunks of at most 409,600 bytes until the given
 * total is covered, and logs how long the transfer took. It then sends two follow-up simple
 * commands, the first carrying the handle, and logs each response code.
 */
package com.kp.core.action.canon;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.command.SimpleCommand;
import com.kp.core.usb.command.canon.EosGetPartialObject64Command;
import com.kp.core.util.LogHelper;

public class EosGetObjectAction extends CameraAction {

    private int handle;
    private int offset = 0;

    private int total;

    public EosGetObjectAction(Camera camera, int handle, int total) {
        super(camera);
        this.handle = handle;
        this.total = total;
    }

    @Override
    public void execute() {
        long startTime = System.currentTimeMillis();

        // For a total of 1,000,000 the requests start at offsets 0, 409,600 and 819,200, and the
        // last one is clipped to 180,800 bytes. A total of 0 or less requests nothing.
        int partialSize = 400 * 1024;
        int currentOffset = 0;

        while (currentOffset < total) {
            if (partialSize + currentOffset > total)
                partialSize = total - currentOffset;

            EosGetPartialObject64Command partCommand = new EosGetPartialObject64Command(camera, handle, currentOffset, partialSize);
            partCommand.execute();

            currentOffset += partialSize;
        }

        LogHelper.i("Recv by 9127 use " + (System.currentTimeMillis() - startTime) + "ms");

        SimpleCommand cmd = new SimpleCommand(camera, 0x9117, handle);
        cmd.execute();

        LogHelper.i("9117 rsp " + Integer.toHexString(cmd.getResponseCode()));

        cmd = new SimpleCommand(camera, 0x911a, 0xfffffe50, 0x1000, 0x0);
        cmd.execute();

        LogHelper.i("911a rsp " + Integer.toHexString(cmd.getResponseCode()));
    }
}
