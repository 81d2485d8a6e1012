/*
 * Finds and watches cameras over Wi-Fi. wifiScan picks a local address with a fixed prefix on a
 * wireless or hotspot interface and stores it in HOST_IP; it runs at startup and on Wi-Fi or
 * hotspot state broadcasts. A background thread wakes every 10 seconds. With no device connected,
 * it probes in parallel all 256 addresses that share HOST_IP's first three octets and connects to
 * reachable hosts. With devices connected, it pings each Wi-Fi camera and disconnects any that
 * stays unreachable. CAMERA_WIFI_CONNECT messages connect to a given camera directly.
 */
package com.rallerel.utime.core.connect;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.rallerel.utime.camera.UTManageDevice;
import com.rallerel.utime.camera.device.UTDeviceBase;
import com.rallerel.utime.camera.device.UTDeviceWifi;
import com.rallerel.utime.camera.node.UTNodeConnectWifi;
import com.rallerel.utime.camera.node.UTNodeMsg;
import com.rallerel.utime.core.UTConfig;
import com.rallerel.utime.core.UTMessage;
import com.rallerel.utime.core.UTMessageType;
import com.rallerel.utime.core.UTResult;
import com.rallerel.utime.core.UTThread;
import com.rallerel.utime.core.UTTool;
import com.rallerel.utime.utils.UTLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class UTConnectWifi extends UTConnectBase {

    /**
     * Null means no matching local address, which makes the periodic subnet probe return without
     * doing anything.
     */
    private final AtomicReference<String> HOST_IP = new AtomicReference<>(null);
    private final WifiScanThread wifiScanThread = new WifiScanThread();
    /**
     * Set for the length of a scan pass and cleared again by onDestroy.
     */
    private final AtomicBoolean CHECKING = new AtomicBoolean(false);

    public UTConnectWifi(UTConfig.Camera.ConnectType connectType, Context context) {
        super(connectType, context);
    }

    @Override
    public UTResult initialization() {
        UTLog.i("UTConnectWifi.initialization");
        // Guarded so that a repeated initialization does not start the running thread a second
        // time.
        if (!wifiScanThread.isAlive()) {
            wifiScanThread.start();
        }
        wifiScan();
        return UTTool.createResultSuccess();
    }

    @Override
    public UTResult handleSysBroadcast(Intent intent) {
        UTLog.i("eventSystemBroadcast action=" + intent.getAction() + " intent = " + intent);
        UTLog.i(intent.getAction());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The state defaults to disabled, so a connectivity broadcast without the extra still
            // triggers a rescan.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
                wifiScan();
            }
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
            // hotspot state: 11 = disabled, 13 = enabled
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // A missing extra reads as 0 and is ignored.
            if (state == 11 || state == 13) {
                wifiScan();
            }
        }
        return UTTool.createResultSuccess();
    }

    private synchronized void wifiScan() {
        String __target = null;
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                 interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String _name = networkInterface.getName().toLowerCase(Locale.ROOT);
                if (_name.contains("wl") || _name.contains("ap")) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (address.isLoopbackAddress()) {
                            continue;
                        }
                        String _hostAddress = address.getHostAddress();
                        UTLog.i("hostAddress -> " + networkInterface.getName() + " | " + _hostAddress);
                        if (null != _hostAddress && _hostAddress.startsWith("192.168.43.")) {
                            __target = _hostAddress;
                            // The break leaves only this interface's address loop. Later matching
                            // interfaces still overwrite the choice, so the last matching
                            // interface wins.
                            break;
                        }
                    }
                }
            }
            // Set even when nothing matched, clearing an older address to null. On SocketException
            // the previous value stays.
            this.HOST_IP.set(__target);
        } catch (SocketException e) {}
    }

    private void wifiDeviceScan() {
        ConcurrentHashMap<String, UTDeviceBase> map = UTManageDevice.getInstance().getDeviceConnectMap();

        // While any device is connected, a pass only checks health and searches for no new
        // cameras.
        if (!map.isEmpty()) {
            //相机连接正常与否
            cameraConnectCheck(map);
        } else {
            final String hostIp = this.HOST_IP.get();
            if (null == hostIp) {
                return;
            }
            final String hostAddress = hostIp.substring(0, hostIp.lastIndexOf(".") + 1);
            List<Callable<Boolean>> callableList = new ArrayList<>(512);
            for (int i = 0; i <= 255; i++) {
                final int index = i;
                callableList.add(() -> tryConnectCamera(hostAddress + index));
            }
            try {
                // invokeAll returns once every probe finishes or one minute passes, cancelling
                // probes still running at that point. Each outcome is then read with its errors
                // ignored.
                UTThread.UT_THREAD_POOL.invokeAll(callableList, 1, TimeUnit.MINUTES).forEach(future -> {
                    try {
                        future.get(1, TimeUnit.MINUTES);
                    } catch (ExecutionException | InterruptedException | TimeoutException ignore) {
                    }
                });
            } catch (InterruptedException ignore) {

            }
        }
    }

    private boolean tryConnectCamera(final String address) {
        try {
            // Rechecked for each address, so probes that start after a camera connects return
            // false without pinging.
            if (!UTManageDevice.getInstance().getDeviceConnectMap().isEmpty()){
                return false;
            }
            // The phone's own address is never probed.
            if (address.equals(this.HOST_IP.get())) {
                return false;
            }
            // A 100 ms reachability test; only reachable hosts get a connection attempt, and any
            // exception counts as no camera.
            boolean _reachable = InetAddress.getByName(address).isReachable(100);
            if (_reachable) {
                UTNodeConnectWifi nodeConnectWifi = new UTNodeConnectWifi();
                nodeConnectWifi.setConnectType(UTConfig.Camera.ConnectType.WIFI);
                nodeConnectWifi.setCameraIp(address);
                return UTTool.checkResult(createWifiConnect(nodeConnectWifi));
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    private class WifiScanThread extends Thread {
        @Override
        public void run() {
            // Sleeping first means the first pass runs 10 seconds after start. The loop exits only
            // through an interrupt, which is seen at the next sleep.
            while (true) {
                try {
                    TimeUnit.SECONDS.sleep(10);
                    if (!CHECKING.get()) {
                        CHECKING.set(true);
                        wifiDeviceScan();
                        CHECKING.set(false);
                    }
                } catch (InterruptedException ignore) {
                    // interrupted by onDestroy: stop scanning
                    return;
                }
            }
        }
    }

    @Override
    public UTResult handleMessageEvent(UTNodeMsg msg) {
        if (msg.getMsgType() == UTMessageType.CAMERA_WIFI_CONNECT) {
            UTResult result = createWifiConnect((UTNodeConnectWifi) msg.getMsgData());
            // A failed direct connect is posted as RN_ON_CAMERA_CONNECT_FAIL with the original
            // message attached.
            if (!UTTool.checkResult(result)) {
                //connect fail
                UTMessage.getInstance().sendMessageEvent(UTMessage.MessageWhat.RN, UTMessageType.RN_ON_CAMERA_CONNECT_FAIL, msg);
            }
            return result;
        }
        return UTTool.createResult(1000, "eventAPPInterrupt unknown comp info!", msg);
    }

    /**
     * Shared by direct-connect messages and subnet probes. Synchronized so parallel probes create
     * devices one at a time, and any exception becomes a code-10004 result.
     */
    public synchronized UTResult createWifiConnect(UTNodeConnectWifi nodeConnectWifi){
        try{
            UTDeviceWifi deviceWifi = new UTDeviceWifi();
            return deviceWifi.createConnectDevice(nodeConnectWifi);
        }catch (Exception ex){
            return UTTool.createResult(10004, ex.toString());
        }
    }

    @Override
    public void onDestroy() {
        HOST_IP.set(null);
        CHECKING.set(false);
        // The scan thread ends at its next sleep.
        wifiScanThread.interrupt();
    }

    private void cameraConnectCheck(ConcurrentHashMap<String, UTDeviceBase> map) {
        // Only Wi-Fi devices are checked: one 100 ms ping, then up to ten 300 ms retries, with a
        // disconnect (code 1004) only if all of them fail. An IOException leaves the device
        // connected.
        map.forEach((id, device) -> {
            if (device.getConnectType() == UTConfig.Camera.ConnectType.WIFI) {
                UTDeviceWifi deviceWifi = (UTDeviceWifi) device;
                try {
                    UTLog.i("cameraConnectCheck --------------> " + id);
                    InetAddress inetAddress = InetAddress.getByName(deviceWifi.getCameraIp());
                    boolean _reachable = inetAddress.isReachable(100);
                    if (!_reachable) {
                        final AtomicInteger downAtomic = new AtomicInteger(10);
                        // getAndDecrement returns 10 down to 1 across the ten retries, so the
                        // logged counter reads 9 down to 0.
                        while (!_reachable && downAtomic.getAndDecrement() > 0) {
                            _reachable = inetAddress.isReachable(300);
                            UTLog.i("cameraConnectCheck." + downAtomic.intValue() + " --------------> " + id + " | " + _reachable);
                        }
                        if (!_reachable){
                            UTManageDevice.getInstance().disconnectDevice(id, 1004);
                        }
                    }
                } catch (IOException ignore) {
                }
            }
        });
    }

    private void cameraDisconnect() {
    }
}
