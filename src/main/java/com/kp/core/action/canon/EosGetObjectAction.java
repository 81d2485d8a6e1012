package com.kp.core.action.canon;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.command.SimpleCommand;
import com.kp.core.usb.command.canon.EosGetPartialObject64Command;
import com.kp.core.util.LogHelper;

/**
 * Downloads an object in 400 KiB chunks, then sends two follow-up operations whose responses are
 * only logged.
 */
public class EosGetObjectAction extends CameraAction {

    private int handler;
    private int offset = 0;

    private int total;

    public EosGetObjectAction(Camera camera, int handler, int total) {
        super(camera);
        this.handler = handler;
        this.total = total;
    }

    @Override
    public void execute() {
        long s_time = System.currentTimeMillis();

        int partial_size = 400 * 1024;
        int cur_offset = 0;

        while (cur_offset < total) {
            // Trims the last chunk. For a total of 1,000,000 the chunks are 409600, 409600 and
            // 180800. A total of zero or less sends no chunk request.
            if (partial_size + cur_offset > total)
                partial_size = total - cur_offset;

            EosGetPartialObject64Command cmd1 = new EosGetPartialObject64Command(camera, handler, cur_offset, partial_size);
            cmd1.execute();

            cur_offset += partial_size;
        }

        LogHelper.i("Recv by 9127 use " + (System.currentTimeMillis() - s_time) + "ms");

        SimpleCommand cmd = new SimpleCommand(camera, 0x9117, handler);
        cmd.execute();

        LogHelper.i("9117 rsp " + Integer.toHexString(cmd.getResponseCode()));

        cmd = new SimpleCommand(camera, 0x911a, 0xfffffe50, 0x1000, 0x0);
        cmd.execute();

        LogHelper.i("911a rsp " + Integer.toHexString(cmd.getResponseCode()));
    }
}
