/*
 * Finishes opening a Canon USB session by switching the camera to PC mode and then to event mode.
 * The session is reported open only if both commands succeed; otherwise the camera gets a
 * disconnect with code 5.
 */
package com.kp.core.action.canon;

import com.kp.core.Camera;
import com.kp.core.action.OpenSessionAction;
import com.kp.core.usb.command.canon.EosSetEventModeCommand;
import com.kp.core.usb.command.canon.EosSetPcModeCommand;
import com.kp.core.util.LogHelper;

public class EosOpenSessionAction extends OpenSessionAction {

    public EosOpenSessionAction(Camera camera) {
        super(camera);
    }

    @Override
    public void onUsbSessionOpened(Camera camera) {
        EosSetPcModeCommand setPcModeCmd = new EosSetPcModeCommand(camera);
        setPcModeCmd.execute();

        if (setPcModeCmd.executeSuccessful()) {
            String logStr = "C," + 1;

            // Event mode is tried only after PC mode succeeded, and either failure falls through
            // to the disconnect call below.
            EosSetEventModeCommand setEventModeCmd = new EosSetEventModeCommand(camera);
            setEventModeCmd.execute();
            if (setEventModeCmd.executeSuccessful()) {
                logStr += "," + 1;
                LogHelper.i(logStr);

                camera.onSessionOpened();
                return;
            }
        }

        camera.onDeviceDisconnect(5, "佳能会话开启失败");
    }
}
