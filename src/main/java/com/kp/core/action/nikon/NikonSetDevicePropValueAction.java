/*
 * Sets one Nikon device property and, on success, reports the new value to the camera. On cameras
 * listing operation 0x9435 or 0x90C2, it first replaces the camera's cancellation signal and
 * starts a thread that keeps a blocking MTP event read pending while the set command runs.
 * Cancelling the new signal afterwards ends that thread. The signal stored on the camera is
 * shared, so starting a new set cancels any still-active signal from an earlier one.
 */
package com.kp.core.action.nikon;

import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.os.CancellationSignal;

import com.kp.core.Camera;
import com.kp.core.CameraAction;
import com.kp.core.usb.camera.NikonCamera;
import com.kp.core.usb.command.nikon.NikonSetDevicePropValueCommand;

import java.util.Arrays;
import java.util.List;

public class NikonSetDevicePropValueAction extends CameraAction {

    private static final List<String> SPECIAL_CAMERA_LIST = Arrays.asList("D850", "Z 6", "Z 7", "D5", "Z 5");

    private final int property;
    private final int value;
    private final int datatype;

    public NikonSetDevicePropValueAction(Camera camera, int property, int value, int datatype) {
        super(camera);
        this.property = property;
        this.value = value;
        this.datatype = datatype;
    }

    @Override
    public void execute() {
        NikonCamera nikonCamera = (NikonCamera) camera;
        CancellationSignal cancellationSignal = null;
        Thread eventCheckThread = null;

        if (Arrays.stream(nikonCamera.getDeviceInfo().mOperationsSupported).anyMatch(op -> op == 0x9435 || op == 0x90C2)) {
            // Cancelling the earlier signal ends the pending read of a reader thread from a
            // previous set that is still running.
            if (nikonCamera.getCancellationSignal() != null && !nikonCamera.getCancellationSignal().isCanceled()) {
                nikonCamera.getCancellationSignal().cancel();
            }

            cancellationSignal = new CancellationSignal();
            nikonCamera.setCancellationSignal(cancellationSignal);

            // 设置属性期间持续读取相机事件, 直到信号被取消
            eventCheckThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // The device and the signal are fetched again on every pass, so the
                            // reader always waits on whatever signal the camera currently holds.
                            MtpDevice eventDevice = nikonCamera.getMtpDevice();
                            MtpEvent event = null;
                            if (eventDevice != null) {
                                // readEvent blocks until an event arrives or the signal is
                                // cancelled. Cancellation throws, and the catch below turns that
                                // into the thread's exit.
                                event = eventDevice.readEvent(nikonCamera.getCancellationSignal());
                            } else if (nikonCamera.getCancellationSignal().isCanceled()) {
                                // Without a device nothing throws, so the loop ends here once
                                // the camera's signal is cancelled, and waits until then.
                                break;
                            } else {
                                Thread.sleep(10);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            eventCheckThread.start();
        }

        try {
            // A 100 ms pause comes before the command is sent. An interrupt only cuts the pause
            // short and is ignored.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        NikonSetDevicePropValueCommand cmd = new NikonSetDevicePropValueCommand(camera, property, value, datatype);
        cmd.execute();
        if (cmd.executeSuccessful()) {
            camera.onPropertyChanged(property, value);
        }

        // This repeats the check above, so the local signal is non-null here exactly when a reader
        // thread was started.
        if (Arrays.stream(nikonCamera.getDeviceInfo().mOperationsSupported).anyMatch(op -> op == 0x9435 || op == 0x90C2)) {
            // 停止事件监听线程
            if (cancellationSignal != null) {
                // Only the signal this action created is cancelled, the one it stored on the
                // camera at the start.
                cancellationSignal.cancel();
            }
        }
    }
}
