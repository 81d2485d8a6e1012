/*
 * Finds cameras on the phone's Wi-Fi networks and opens a PTP connection to a chosen one.
 * discoverStart takes each IPv4 address on wlan or p2p interfaces. For each address, scanWifiIps
 * queues 86 tasks on MainThread.COMMON_THREAD that probe the 256 addresses sharing its first three
 * octets through wifiConnectCheck. wifiConnectCheck pings the host, looks for an open port 1900 or
 * 49152 and parses the device description XML from that port. Each hit is stored in
 * DEVICE_INFO_MAP and sent on the album message channel, and the task that brings CHECKED_IP_COUNT
 * up to TOTAL_IP_COUNT sends the completion message. discoverStop clears the discovering flag,
 * which queued tasks check before probing, and connectDevices reports a native connection result
 * to CameraService.
 */
package com.rallerel.utime.ptp.wifi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.ptp.CameraService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 相机连接服务
 */
public class WifiPtpService {

    /** 设备发现开关 */
    private static boolean discovering;
    /** IP地址总数 */
    private static final AtomicInteger TOTAL_IP_COUNT = new AtomicInteger(0);
    /** 已经检查的IP地址总数 */
    private static final AtomicInteger CHECKED_IP_COUNT = new AtomicInteger(0);
    /** 设备信息表 */
    private static final Map<String, CameraWifiDeviceInfo> DEVICE_INFO_MAP = new ConcurrentHashMap<>();

    /**
     * 开始发现相机
     */
    public static void discoverStart() {
        // Counters are reset before any scan is queued; DEVICE_INFO_MAP is not cleared here, only
        // in discoverStop.
        discovering = true;
        TOTAL_IP_COUNT.set(0);
        CHECKED_IP_COUNT.set(0);
        // One scan per interface, so with both a wlan and a p2p interface holding IPv4 addresses,
        // TOTAL_IP_COUNT ends at 512.
        getWifiApIpAddress().forEach((interfaceName, ipAddress) -> {
            scanWifiIps(interfaceName, ipAddress);
        });
    }

    /**
     * 停止发现相机
     */
    public static void discoverStop() {
        // With TOTAL_IP_COUNT at 0, leftover tasks still count their slots but their increments
        // can never equal it, so no completion message follows a stop until discoverStart raises
        // the total again.
        DEVICE_INFO_MAP.clear();
        TOTAL_IP_COUNT.set(0);
        CHECKED_IP_COUNT.set(0);
        discovering = false;
    }

    /**
     * 扫描Wifi下挂的所有IP
     */
    private static void scanWifiIps(String interfaceName, String address) {
        // Covers the whole last octet, 0 to 255; the total is raised before this address's tasks
        // are queued.
        int count = 256;
        TOTAL_IP_COUNT.addAndGet(count);
        String prefix = address.substring(0, address.lastIndexOf(".") + 1);
        // i runs 0..85 inclusive, so 86 tasks take 3 consecutive indexes each: task 0 gets 0-2,
        // task 85 gets 255-257, and index < count drops 256 and 257.
        int threadCount = 85;
        for (int i = 0; i <= threadCount; ++i) {
            final int finalI = i;
            MainThread.COMMON_THREAD.execute(() -> {
                for (int j = 0; j < 3; j++) {
                    int index = finalI * 3 + j;
                    if (index < count) {
                        // Checked per index, so a stop during a scan makes already queued tasks
                        // skip their remaining probes.
                        if (discovering) {
                            String toConnect = prefix + index;
                            // The phone's own address is not probed but is still counted as
                            // checked below, so the two counters can meet.
                            if (!toConnect.equals(address)) {
                                CameraWifiDeviceInfo cameraDeviceInfo = wifiConnectCheck(toConnect);
                                if (null != cameraDeviceInfo) {
                                    WritableMap data = Arguments.createMap();
                                    data.putString("ip", toConnect);
                                    data.putString("nickname", cameraDeviceInfo.nickname);
                                    data.putString("modelName", cameraDeviceInfo.modelName);
                                    MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.ALBUM,
                                            MainMessage.MessageType.ALBUM_ON_CAMERA_WIFI_DISCOVERED, data);
                                }
                            }
                        }
                        // Every slot below 256 counts once whether probed, skipped or failed; only
                        // the task whose increment equals the total sends the completion message,
                        // carrying the size of DEVICE_INFO_MAP.
                        if (CHECKED_IP_COUNT.incrementAndGet() == TOTAL_IP_COUNT.get()) {
                            MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.ALBUM,
                                    MainMessage.MessageType.ALBUM_ON_CAMERA_WIFI_DISCOVERY_COMPLETE, DEVICE_INFO_MAP.size());
                        }
                    }
                }
            });
        }
    }

    /** 相机连接OkHttp客户端 */
    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build();

    /**
     * 检测可以Wifi连接
     *
     * @param ip IP地址
     */
    private static CameraWifiDeviceInfo wifiConnectCheck(String ip) {
        try {
            // getByName on a dotted IPv4 literal does no DNS lookup, and isReachable waits at most
            // 100 ms, so silent addresses are dropped quickly.
            InetAddress inetAddress = InetAddress.getByName(ip);
            // 判断目标地址是否可达
            boolean reachable = inetAddress.isReachable(100);
            if (reachable) {
                // 获取相机型号
                String descXmlUrl = null;
                // Port 1900 is tried before 49152, each with a 500 ms connect in checkPortConnect,
                // and the XML path depends on which port answered.
                if (checkPortConnect(ip, 1900)) {
                    descXmlUrl = "http://" + ip + ":1900/DeviceDescription.xml";
                } else if (checkPortConnect(ip, 49152)) {
                    descXmlUrl = "http://" + ip + ":49152/upnp/CameraDevDesc.xml";
                }
                if (null != descXmlUrl) {
                    Request request = new Request.Builder().url(descXmlUrl).build();
                    try (Response response = OK_HTTP_CLIENT.newCall(request).execute()) {
                        ResponseBody body = response.body();
                        if (null != body) {
                            String str = body.string();
                            MainLog.getInstance().save(new MainLog.LogMap("PTP", "wifiConnectCheck")
                                    .put("ip", ip).put("descXmlUrl", descXmlUrl).put("responseStr", str));
                            // Names come from a plain text search for the first tag pair: for
                            // <friendlyName>Cam</friendlyName> at the start of the body, start is
                            // 0, the tag is 14 characters, the end is 17, and substring(14, 17)
                            // yields Cam.
                            int nicknameStartIndex = "<friendlyName>".length();
                            int nicknameStart = str.indexOf("<friendlyName>");
                            int nicknameEnd = str.indexOf("</friendlyName>");
                            int modelNameStartIndex = "<modelName>".length();
                            int modelNameStart = str.indexOf("<modelName>");
                            int modelNameEnd = str.indexOf("</modelName>");
                            // Both tags must be present with each closing tag after its opening
                            // one, otherwise the host counts as no camera and null is returned.
                            if (nicknameStart >= 0 && nicknameEnd > nicknameStart && modelNameStart >= 0 && modelNameEnd > modelNameStart) {
                                String nickname = str.substring(nicknameStart + nicknameStartIndex, nicknameEnd);
                                String modelName = str.substring(modelNameStart + modelNameStartIndex, modelNameEnd);
                                CameraWifiDeviceInfo info = new CameraWifiDeviceInfo();
                                MainLog.getInstance().save(new MainLog.LogMap("PTP", "scanWifiIps")
                                        .put("ip", ip).put("friendName", nickname).put("modelName", modelName));
                                info.nickname = nickname;
                                info.modelName = modelName;
                                info.uuid = "abc";
                                // Keyed by IP, so finding the same camera again replaces its entry
                                // instead of adding one.
                                DEVICE_INFO_MAP.put(ip, info);
                                return info;
                            }
                        }
                    } catch (Exception e) {
                        // HTTP and parse errors are only printed; the method then falls through to
                        // return null.
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // Failures resolving or pinging the address are logged and also yield null.
            MainLog.getInstance().save(new MainLog.LogMap("PTP", "wifiConnectCheck").put("ip", ip).error(e));
        }
        return null;
    }

    /**
     * 检测端口是否连接成功
     *
     * @param ip   IP地址
     * @param port 端口号
     * @return 是否连接成功
     */
    private static boolean checkPortConnect(String ip, int port) {
        boolean connect = false;
        try {
            try (Socket socket = new Socket()) {
                // A zero linger makes close reset the connection at once, so probing many hosts
                // does not leave sockets waiting to close.
                socket.setSoLinger(true, 0);
                // A refused connection or the 500 ms timeout throws into the catch below, leaving
                // connect false.
                socket.connect(new InetSocketAddress(ip, port), 500);
                socket.close();
            }
            connect = true;
        } catch (IOException e) {
            MainLog.getInstance().save(new MainLog.LogMap("PTP", "checkPortConnect").put("ip", ip).put("port", port).error(e));
        }
        return connect;
    }

    /**
     * 获取Wifi连接IP地址
     */
    private static Map<String, String> getWifiApIpAddress() {
        Map<String, String> ipMap = new HashMap<>(4);
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Lowercased with Locale.ROOT so the wlan/p2p match does not depend on the device
                // language.
                String interfaceName = intf.getName().toLowerCase(Locale.ROOT);
                if (interfaceName.startsWith("wlan") || interfaceName.contains("p2p")) {
                    for (Enumeration<InetAddress> ipAddr = intf.getInetAddresses(); ipAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = ipAddr.nextElement();
                        // Only IPv4 is kept because the scan builds addresses from a dotted
                        // prefix; with several IPv4 addresses on one interface the last one read
                        // wins the map entry.
                        if (inetAddress instanceof Inet4Address) {
                            String hostAddress = inetAddress.getHostAddress();
                            if (null != hostAddress) {
                                ipMap.put(interfaceName, hostAddress);
                            }
                        }
                    }
                }
            }
        } catch (SocketException exception) {
            // 忽略异常，返回已获取的地址
        }
        // After a SocketException the interfaces read so far are still returned; an empty map
        // means discoverStart scans nothing and no completion message is sent.
        return ipMap;
    }

    /** 相机设备信息 */
    private static class CameraWifiDeviceInfo {
        /** 设备昵称 */
        private String nickname;
        /** 设备型号 */
        private String modelName;
        /** 设备UUID */
        private String uuid;
    }

    /**
     * 连接相机
     */
    public static synchronized void connectDevices(String ip) {
        try {
            // synchronized together with the blocking get makes connection attempts run one at a
            // time, each holding the caller for up to 30 seconds.
            MainThread.COMMON_THREAD.submit(() -> {
                long handle = WifiPtpHandler.createHandle();
                // 连接相机
                int result = WifiPtpHandler.connect(handle, ip);
                // 初始化成功回调
                if (result == 1) {
                    // Only a result of 1 counts as success; the native handle is then passed to
                    // CameraService inside a WifiCamera.
                    CameraService.onCameraInit(new WifiCamera(ip, handle));
                } else {
                    CameraService.onCameraConnectFailed("连接相机失败：初始化失败，请重启相机后重试~");
                }
                return null;
            }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Reached on timeout, interruption, or an exception thrown inside the task, all
            // reported with the same message.
            CameraService.onCameraConnectFailed("连接相机失败：初始化异常，请重启相机后重试~");
        }
    }

}
