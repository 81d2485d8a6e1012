/*
 * A camera subclass whose init runs a fixed sequence on the calling thread: it may start an MTP
 * event reader, then opens the session, reads property codes, writes 0 to property 0xD1F0, loads
 * storages, starts the main loop, and finally switches the camera mode. Mode changes go through
 * property 0xD1F0 and through commands gated on operations 0x9435, 0x90C2 and 0x1016. The reader
 * thread stays idle until setNikonAppMode raises startRead, then logs events from an
 * android.mtp.MtpDevice opened on the same USB connection; shutDown cancels and closes it. Storage
 * ids are forced odd before object counts and handles are fetched.
 */
package com.kp.core.usb.camera;

import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.os.Build;
import android.os.CancellationSignal;

import com.kp.core.CameraStorageInfo;
import com.kp.core.action.EventCheckAction;
import com.kp.core.action.GetObjectHandlesAction;
import com.kp.core.action.nikon.NikonEventCheckAction;
import com.kp.core.action.nikon.NikonGetDevicePropCodesAction;
import com.kp.core.action.nikon.NikonOpenSessionAction;
import com.kp.core.action.nikon.NikonSetDevicePropValueAction;
import com.kp.core.usb.UsbCamera;
import com.kp.core.usb.UsbConnection;
import com.kp.core.usb.command.GetObjectNumberCommand;
import com.kp.core.usb.command.nikon.NikonChangeAppModeCommand;
import com.kp.core.usb.command.nikon.NikonGetDevicePropCodesCommand;
import com.kp.core.usb.command.nikon.NikonSetCameraModeCommand;
import com.kp.core.usb.command.nikon.NikonSetDevicePropValueCommand;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Nikon
 */
public class NikonCamera extends UsbCamera {


    /**
     * Volatile because the MTP-EVENT thread polls it every 10 ms; it stays false until
     * setNikonAppMode.
     */
    public volatile boolean startRead = false;
    /**
     * Set to true at the end of setNikonAppMode, even when none of its commands ran.
     */
    public boolean settingComplete = false;
    /**
     * Passed to readEvent; cancelling it ends the reader loop. executeD810 cancels a live earlier
     * signal before creating a new one.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Created once, reopened on each executeD810, and closed by shutDown.
     */
    public MtpDevice mtpDevice;

    public UsbDevice usbDevice;
    /**
     * Stays null until getNikonProps succeeds; checkNikonPropChangeMode then returns false.
     */
    private List<Integer> props = null;


    public NikonCamera(UsbConnection usbConnection, String albumId) {
        super(usbConnection, albumId);
    }

    @Override
    public void init() {
        // The event reader starts only for ops 0x9435 or 0x90C2, the same ops setNikonAppMode checks
        // later.
        if (Arrays.stream(getDeviceInfo().mOperationsSupported).anyMatch(op -> op == 0x9435 || op == 0x90C2)) {
            executeD810();
        }
        // Status 4 is posted before setup, and status 6 only if every step succeeds. Any exception
        // reports disconnect code 99 and skips the remaining steps.
        notifyUsbStatus(4, null, null);
        try {
            openSession();
            getNikonProps();
            changeModeByProp(0);
            loadAllStorages();
            startMainLoop();
            CommonUtil.newNotifyUsbStatus(6, null, deviceInfo);
        } catch (Exception e) {
            onDeviceDisconnect(99, "相机初始化异常");
        }
        // This sits outside the try, so it runs even after a failed init.
        setNikonAppMode();
    }


    /**
     * 切换连接模式
     */
    private void changeModeByProp(int modeCode) {
        LogHelper.i("changeModeByProp " + modeCode);
        // Sent synchronously with datatype 2, not through the action queue.
        new NikonSetDevicePropValueCommand(this, 0xD1F0, modeCode, 2).execute();
    }


    /**
     * True only when props were fetched, include 0xD1F0, and the cached value differs: cached 1
     * with modeCode 0 gives true, while cached 0 gives false.
     */
    private boolean checkNikonPropChangeMode(int modeCode) {
        // If 0xD1F0 is in props but has no cached value, unboxing the null map entry throws
        // NullPointerException.
        return props != null && (props.contains(0xD1F0) && getPropValueMap().get(0xD1F0) != modeCode);
    }


    private void getNikonProps() {
        // Fetches prop codes only when op 0x90CA is advertised. On failure props stays null.
        if (Arrays.stream(getDeviceInfo().mOperationsSupported).anyMatch(op -> op == 0x90CA)) {
            NikonGetDevicePropCodesCommand nikonCmd = new NikonGetDevicePropCodesCommand(this);
            nikonCmd.execute();
            if (nikonCmd.executeSuccessful()) {
                this.props = nikonCmd.getPropCodes();
            }
        }
    }


    @Override
    public void updateCameraSupportedOperation(Set<Integer> operationsSupported) {
        super.updateCameraSupportedOperation(operationsSupported);
        // Only eventCheck is overridden, taken from operation 0x90C7; every other flag stays as
        // the base class set it.
        supportedOperation.eventCheck = operationsSupported.contains(0x90C7);
    }

    @Override
    public void openSession() {
        // Replaces the base session opening with NikonOpenSessionAction.
        new NikonOpenSessionAction(this).execute();
    }


    @Override
    public void onSessionOpened() {
        super.onSessionOpened();
    }

    @Override
    public void onCameraConnected() {
        super.onCameraConnected();
        // Queued after the base connect handling, so it runs later on the action queue, unlike the
        // synchronous fetch in getNikonProps.
        actionQueue.add(new NikonGetDevicePropCodesAction(this));
    }


    @Override
    public void onPropertyChanged(int propCode, int newVal) {
        super.onPropertyChanged(propCode, newVal);
        HashMap<Integer, Integer> propValueMap = getPropValueMap();
        // When 0xD1F0 itself changes, is tracked and its cached value is null or 0 on a
        // 0x1016-capable camera, newVal is cached and a write of 1 is queued. getPropDescMap must
        // hold a descriptor for it.
        if (propCode == 0xD1F0 && propValueMap.containsKey(0xD1F0)) {
            Integer oldVal = getPropValueMap().get(0xD1F0);
            // The cache is read after super.onPropertyChanged runs. Example: cached 0 with newVal
            // 3 on a camera that has 0x1016 caches 3 and queues a write of 1; a cached 2 does
            // nothing.
            if ((oldVal == null || oldVal == 0) && Arrays.stream(getDeviceInfo().mOperationsSupported).boxed().anyMatch(op -> op == 0x1016)) {
                getPropValueMap().put(0xD1F0, newVal);
                int datatype = getPropDescMap().get(propCode).datatype;
                actionQueue.add(new NikonSetDevicePropValueAction(this, 0xD1F0, 1, datatype));
            }
        }
    }

    @Override
    public void onPropCodesRetrieve(List<Integer> propCodes) {
        super.onPropCodesRetrieve(propCodes);
    }

    @Override
    public void shutDown(boolean quit) {
        super.shutDown(quit);
        if (cancellationSignal != null) cancellationSignal.cancel();
        if (mtpDevice != null) {
            mtpDevice.close();
        }
    }

    @Override
    public void onStorageGot(int[] storageIds) {
        List<Integer> storageIdList = new ArrayList<>();
        for (int id : storageIds) {
            int newId = id | 0x00000001;
            new GetObjectNumberCommand(this, newId, 0x3801).execute();
            storageIdList.add(newId);
            storages.put(newId, new CameraStorageInfo(newId));
        }
        new GetObjectHandlesAction(this, storageIdList).execute();
    }

    @Override
    protected EventCheckAction getEventCheckAction() {
        return new NikonEventCheckAction(this);
    }

    public MtpDevice getMtpDevice() {
        return mtpDevice;
    }

    public void setCancellationSignal(CancellationSignal cancellationSignal) {
        this.cancellationSignal = cancellationSignal;
    }

    public CancellationSignal getCancellationSignal() {
        return cancellationSignal;
    }


    public void executeD810() {
        LogHelper.netLog(albumId, "PTP", "Nikon Mtp executeD810 1");
        // Runs only on API 26 and above, or on API 24–25 when Build.MANUFACTURER contains the
        // given lowercase text; otherwise there is no MtpDevice and no reader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.MANUFACTURER.contains("huawei"))) {
            LogHelper.netLog(albumId, "PTP", "Nikon Mtp executeD810 2");
            if (mtpDevice == null) {
                mtpDevice = new MtpDevice(getUsbConnection().getUsbDevice());
            }
            try {
                // A failed open is only logged, and the reader thread still starts.
                mtpDevice.open(getUsbConnection().getUsbDeviceConnection());
            } catch (Exception e) {
                LogHelper.netLog(albumId, "PTP", "Nikon Mtp Error:" + e.getMessage());
            }
            // Cancelling the older signal ends any earlier reader before a new one starts sharing
            // mtpDevice.
            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            cancellationSignal = new CancellationSignal();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Sleeps in 10 ms steps until startRead is set; after that readEvent
                        // blocks for each event, which is only logged and never passed on to the
                        // camera.
                        while (true) {
                            if (mtpDevice != null && startRead) {
                                MtpEvent event = mtpDevice.readEvent(cancellationSignal);
                                if (event != null) {
                                    LogHelper.netLog(albumId, "PTP", "Nikon Mtp Event:" + event.getEventCode());
                                }
                            } else {
                                Thread.sleep(10);
                            }
                        }
                    } catch (Exception e) {
                        // reading stops once cancelled or on error
                    }
                }
            };
            thread.setName("MTP-EVENT");
            thread.start();
        }
    }

    /**
     * Raises startRead, then gives the reader 300 ms to begin reading before any mode commands go
     * out. An interrupt during the wait throws RuntimeException and skips every command as well as
     * settingComplete. A camera advertising both 0x9435 and 0x90C2 gets both commands in that
     * order; their response codes are logged but not checked.
     */
    public void setNikonAppMode() {
        startRead = true;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (Arrays.stream(getDeviceInfo().mOperationsSupported).anyMatch(op -> op == 0x9435)) {
            LogHelper.netLog(albumId, "PTP", "模式设置 NikonChangeAppModeCommand start");
            NikonChangeAppModeCommand cmd = new NikonChangeAppModeCommand(this);
            cmd.execute();
            LogHelper.netLog(albumId, "PTP", "模式设置 NikonChangeAppModeCommand," + cmd.getResponseCode());
        }

        if (Arrays.stream(getDeviceInfo().mOperationsSupported).anyMatch(op -> op == 0x90C2)) {
            LogHelper.netLog(albumId, "PTP", "模式设置 NikonSetCameraModeCommand start");
            NikonSetCameraModeCommand nikonSetCameraModeCommand = new NikonSetCameraModeCommand(this);
            nikonSetCameraModeCommand.execute();
            LogHelper.netLog(albumId, "PTP", "模式设置 NikonSetCameraModeCommand," + nikonSetCameraModeCommand.getResponseCode());
        }
        if (Arrays.stream(getDeviceInfo().mOperationsSupported).boxed().anyMatch(op -> op == 0x1016)) {
            // Unlike changeModeByProp, this writes 1 to 0xD1F0 with datatype 1.
            new NikonSetDevicePropValueAction(this, 0xD1F0, 1, 1).execute();
        }
        this.settingComplete = true;
    }
}
