/*
 * Runs an embedded Apache FtpServer for one album at a time. Its single non-anonymous user can
 * write into the folder that CommonUtil.getFtpDir returns for that album. serverStart builds and
 * starts the server and only then records the album id, while serverStop clears that id and the
 * other static state before stopping the server. onWifiIpChanged keeps SERVER_IP current and
 * restarts the server for the recorded album when none is running. KpFtplet receives each
 * session's connect, disconnect and upload events; it logs them and records client host names.
 */
package com.kp.core.wifi;

import androidx.exifinterface.media.ExifInterface;

import com.kp.core.AppConfig;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class WifiFtpService {

    /**
     * Null while no server runs, and also reset to null when a start fails; onWifiIpChanged checks
     * it before retrying a start.
     */
    private static FtpServer ftpServer;

    /**
     * Output pattern of getCaptureTime: compact date, a literal T, the time, then one
     * fraction-of-second digit.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.S");

    /**
     * Album being served; set only after a successful start and cleared by serverStop. A non-null
     * value with a null ftpServer makes onWifiIpChanged retry the start.
     */
    static String CURRENT_ALBUM_ID = null;

    /**
     * Host names recorded by onConnect; a repeat host adds nothing, and recording stops at five
     * although further connections still proceed.
     */
    private static final Set<String> CONNECTED_HOST_SET = new HashSet<>(8);

    static final Set<String> ALBUM_RECODE_MAP = new HashSet<>(128);

    /**
     * Last address reported to onWifiIpChanged. It is kept even while no album is active, so a
     * later start can pass it on.
     */
    private static String SERVER_IP = null;

    private static String BASE_DIR = null;

    /**
     * Any failure is printed and leaves ftpServer null and CURRENT_ALBUM_ID unchanged.
     */
    public static void serverStart(final String albumId) {
        try {
            // FTP服务
            final FtpServerFactory serverFactory = new FtpServerFactory();

            // 设置最大连接数、匿名访问
            ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
            // Anonymous login is off; the login cap, port and credentials are AppConfig.Wifi's.
            connectionConfigFactory.setAnonymousLoginEnabled(false);
            connectionConfigFactory.setMaxLogins(AppConfig.Wifi.FTP_MAX_LOGINS);
            serverFactory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());

            // 监听端口
            ListenerFactory factory = new ListenerFactory();
            factory.setPort(AppConfig.Wifi.FTP_PORT);

            // 用户与权限管理
            BaseUser baseUser = new BaseUser();
            BASE_DIR = CommonUtil.getFtpDir(albumId);
            baseUser.setHomeDirectory(BASE_DIR);
            baseUser.setName(AppConfig.Wifi.FTP_NAME);
            baseUser.setPassword(AppConfig.Wifi.FTP_PASSWORD);
            List<Authority> authorities = new ArrayList<>();
            authorities.add(new WritePermission());
            baseUser.setAuthorities(authorities);
            // The account is saved before createServer, so the server's user manager already holds
            // it when logins arrive.
            serverFactory.getUserManager().save(baseUser);

            // 设置监听和Ftplet
            serverFactory.addListener("default", factory.createListener());
            // KpFtplet is the only ftplet, so every session event passes through it.
            HashMap<String, Ftplet> ftplets = new HashMap<>(4);
            ftplets.put("ftpService", new KpFtplet());
            serverFactory.setFtplets(ftplets);

            ftpServer = serverFactory.createServer();
            ftpServer.start();
            // Recorded only after start returns, so a failed start never marks the album as
            // served.
            CURRENT_ALBUM_ID = albumId;
            onFtpServerUpdated(SERVER_IP);
        } catch (Exception e) {
            e.printStackTrace();
            ftpServer = null;
        }
    }

    public static void serverStop() {
        // State is cleared first, and this cleanup runs even when no server was running.
        CURRENT_ALBUM_ID = null;
        ALBUM_RECODE_MAP.clear();
        BASE_DIR = null;
        CONNECTED_HOST_SET.clear();
        if (ftpServer != null) {
            // The server is suspended before it is stopped, then the reference is dropped so that
            // a later serverStart builds a new one.
            ftpServer.suspend();
            ftpServer.stop();
            ftpServer = null;
        }
    }

    /**
     * Synchronized on the class, so overlapping IP reports are processed one at a time. A null ip
     * clears SERVER_IP without stopping the server.
     */
    public static synchronized void onWifiIpChanged(final String ip){
        if (ip == null) {
            SERVER_IP = null;
            onFtpServerUpdated(null);
            return;
        }
        // With an album active, a missing server means serverStart is retried for that album, and
        // a running server triggers an update only when the address differs. Without an album, the
        // address is simply remembered.
        if (CURRENT_ALBUM_ID != null) {
            if (ftpServer == null) {
                // Set before serverStart, which passes SERVER_IP on once the server is up.
                SERVER_IP = ip;
                serverStart(CURRENT_ALBUM_ID);
            } else if (!ip.equals(SERVER_IP)) {
                SERVER_IP = ip;
                onFtpServerUpdated(SERVER_IP);
            }
        } else {
            SERVER_IP = ip;
        }
    }

    private static void onFtpServerUpdated(final String ip){
    }

    /**
     * Returns the EXIF digitized time reformatted with FORMATTER, so camera text in yyyy:MM:dd
     * HH:mm:ss becomes yyyyMMddTHHmmss followed by .0. A missing tag falls back to the current
     * time, while unreadable EXIF or an unparsable value returns null.
     */
    private static String getCaptureTime(byte[] bytes) {
        try {
            ExifInterface exif = null;
            exif = new ExifInterface(new ByteArrayInputStream(bytes));
            if (exif != null) {
                String data = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                if (data != null) {
                    LocalDateTime dateTime = LocalDateTime.parse(data,
                            DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"));
                    if (dateTime != null) {
                        return FORMATTER.format(dateTime);
                    }
                }
            }
        }
        catch (Exception ignore) {
            return null;
        }
        return FORMATTER.format(LocalDateTime.now());
    }

    private static class KpFtplet extends DefaultFtplet {

        @Override
        public FtpletResult onConnect(final FtpSession session) throws FtpException, IOException {
            // getHostName may resolve the client address through a reverse lookup.
            String hostname = session.getClientAddress().getHostName();
            if (CONNECTED_HOST_SET.size() < 5) {
                CONNECTED_HOST_SET.add(hostname);
            }
            return super.onConnect(session);
        }

        @Override
        public FtpletResult onDisconnect(final FtpSession session) throws FtpException, IOException {
            LogHelper.i("onDisconnect:" + session.getClientAddress().getHostName());
            return super.onDisconnect(session);
        }

        @Override
        public FtpletResult onUploadStart(final FtpSession session, final FtpRequest request)
                throws FtpException, IOException {
            LogHelper.i("onUploadStart:" + session.getClientAddress().getHostName());
            return super.onDisconnect(session);
        }

        @Override
        public FtpletResult onUploadEnd(final FtpSession session, final FtpRequest request)
                throws FtpException, IOException {
            // Both values are only logged. The name is upper-cased with Locale.ROOT, so the result
            // does not depend on the device locale.
            String filePath = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();
            String fileName =  request.getArgument().toUpperCase(Locale.ROOT);
            LogHelper.i("onUploadEndfilePath:" + filePath + "," + "fileName:" + fileName);
            return super.onUploadEnd(session, request);
        }

        @Override
        public FtpletResult onUploadUniqueStart(final FtpSession session, final FtpRequest request)
                throws FtpException, IOException {
            LogHelper.i("onUploadUniqueStart:" + request.getArgument());
            return super.onUploadUniqueStart(session, request);
        }

        @Override
        public FtpletResult onUploadUniqueEnd(final FtpSession session, final FtpRequest request)
                throws FtpException, IOException {
            LogHelper.i("onUploadUniqueEnd:" + request.getArgument());
            return super.onUploadUniqueEnd(session, request);
        }
    }
}
