/*
 * Opens a Nikon USB session and acts only on the response code. Busy (0x2019) is reported to the
 * camera together with this action, and the success codes 0x2001 and 0x201E complete the open
 * through onUsbSessionOpened. Any other code does nothing here.
 */
package com.kp.core.action.nikon;

import com.kp.core.Camera;
import com.kp.core.action.OpenSessionAction;
import com.kp.core.usb.command.OpenSessionCommand;

public class NikonOpenSessionAction extends OpenSessionAction {

    public NikonOpenSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    public void execute() {
        OpenSessionCommand cmd = new OpenSessionCommand(camera);
        cmd.execute();

        // 在此处, 只做少量错误处理
        /*** 相机忙 ***/
        if (cmd.getResponseCode() == 0x2019) {
            camera.onDeviceBusy(this, true);
        }

        /*** 会话开启成功 ***/
        if (cmd.getResponseCode() == 0x2001 || cmd.getResponseCode() == 0x201E) {
            onUsbSessionOpened(camera);
        }
    }

    @Override
    public void onUsbSessionOpened(Camera camera) {
        camera.onSessionOpened();
    }


}
