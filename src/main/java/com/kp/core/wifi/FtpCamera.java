/*
 * Treats an FTP upload as a camera: init starts an embedded Apache FtpServer with one
 * password-protected user whose home is the album's FTP directory, and KpFtplet reacts to its
 * sessions. Each finished upload whose path stays inside that directory is queued on a single
 * background thread, saved into the album cache through CommonUtil and then deleted.
 * onDeviceDisconnect stops the server and clears the static host set, so init must have run first.
 */
package com.kp.core.wifi;

import com.kp.core.AppConfig;
import com.kp.core.Camera;
import com.kp.core.ConnectType;
import com.kp.core.util.CommonUtil;
import com.kp.core.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.ftpserver.ConnectionConfig;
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

public class FtpCamera extends Camera {

    /**
     * Holds the host names of connected FTP clients and is shared by all instances. onConnect adds
     * a name only while fewer than five are recorded, onDisconnect removes it, and
     * onDeviceDisconnect clears it.
     */
    private static final Set<String> CONNECTED_HOST_SET = new HashSet<>(8);

    FtpServer ftpServer;

    /**
     * Runs on a single minimum-priority thread, so uploaded files are processed one at a time, in
     * the order they finished uploading.
     */
    private final ExecutorService fileProcessExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FTP-File-Process");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    public FtpCamera(String albumId) {
        super(ConnectType.FTP, "Camera", albumId);
        // Reported as connected from construction onward, before init has started the server.
        connected = true;
    }

    @Override
    public void init() {
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
            // Only the configured user can log in, and the number of logins is capped by
            // AppConfig.
            connectionConfigFactory.setAnonymousLoginEnabled(false);
            connectionConfigFactory.setMaxLogins(AppConfig.Wifi.FTP_MAX_LOGINS);

            // 连接配置
            ConnectionConfig connectionConfig = connectionConfigFactory.createConnectionConfig();

            serverFactory.setConnectionConfig(connectionConfig);

            BaseUser user = new BaseUser();

            user.setHomeDirectory(CommonUtil.getFtpDir(albumId));

            //设置用户名称
            user.setName(AppConfig.Wifi.FTP_NAME);
            //设置用户密码
            user.setPassword(AppConfig.Wifi.FTP_PASSWORD);

            List<Authority> authorities = new ArrayList<>();
            // WritePermission lets the client store files under the home directory.
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);

            // 保存用户
            serverFactory.getUserManager().save(user);

            ListenerFactory factory = new ListenerFactory();
            factory.setPort(AppConfig.Wifi.FTP_PORT);
            // 设置监听器
            serverFactory.addListener("default", factory.createListener());
            HashMap<String, Ftplet> ftpletHashMap = new HashMap<>(4);
            // Passing this camera lets the ftplet read albumId when an upload ends.
            ftpletHashMap.put("ftpService", new KpFtplet(this));
            serverFactory.setFtplets(ftpletHashMap);

            ftpServer = serverFactory.createServer();

            ftpServer.start();
        } catch (FtpException e) {
            // A startup failure escapes as an unchecked exception.
            throw new RuntimeException(e);
        }

    }

    /**
     * Resolves both paths canonically, which removes .. segments and resolves symbolic links, then
     * walks up the path's parents looking for the base. With base /data/ftp, /data/ftp/DCIM/a.jpg
     * is inside, while /data/ftp/../x.jpg resolves to /data/x.jpg and is not. An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDeviceDisconnect(int info, String cameraModel) {
        super.onDeviceDisconnect(info, cameraModel);
        // Stops accepting uploads; files already queued on fileProcessExecutor are still
        // processed.
        ftpServer.stop();

        CONNECTED_HOST_SET.clear();
    }

    private class KpFtplet extends DefaultFtplet {

        private Camera camera;

        public KpFtplet(Camera camera) {
            this.camera = camera;
        }

        @Override
        public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
            String hostName = session.getClientAddress().getHostName();
            // A sixth distinct host still connects; it is just not recorded.
            if (CONNECTED_HOST_SET.size() < 5) {
                CONNECTED_HOST_SET.add(hostName);
            }

            return super.onConnect(session);
        }

        @Override
        public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
            String hostName = session.getClientAddress().getHostName();
            LogHelper.i("onDisconnect:" + hostName);
            CONNECTED_HOST_SET.remove(hostName);
            return super.onDisconnect(session);
        }

        @Override
        public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            LogHelper.i("onUploadStart:" + session.getClientAddress().getHostName());

            return super.onUploadStart(session, request);
        }

        @Override
        public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

            // This is the session's virtual working directory, rooted at the user's home, such as
            // / or /DCIM.
            String dir = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();

            // The name as uploaded is used both in the log and in the path built below.
            String fileName = request.getArgument();
            LogHelper.netLog(camera.albumId, "PTP", "FTP 接受文件:" + fileName);

            // The default handling runs first, and its result is returned on every path below.
            FtpletResult ret = super.onUploadEnd(session, request);

            if (camera != null && !camera.albumId.isEmpty()) {
                long start = System.currentTimeMillis();
                String albumId = camera.albumId;
                String ftpDir = CommonUtil.getFtpDir(camera.albumId);
                // Maps the virtual path onto disk: ftpDir /data/ftp, dir /DCIM and fileName a.jpg
                // give /data/ftp/DCIM/a.jpg. A fileName containing .. can point elsewhere, which
                // the next check rejects.
                String filePath = ftpDir + dir + "/" + fileName;
                if (!isInsideDir(ftpDir, filePath)) {
                    return ret;
                }
                // Work is handed off so the FTP thread returns at once. Because start is taken
                // before queuing, the logged duration includes time spent waiting behind earlier
                // files.
                fileProcessExecutor.execute(() -> {
                    try {
                        LogHelper.i("开始处理文件: " + filePath);

                        // If this save throws, the delete below is skipped and the uploaded
                        // original stays on disk.
                        CommonUtil.saveImageWithUniqueNameExt(CommonUtil.getCacheDir(albumId), filePath, null, -2);
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        LogHelper.netLog(albumId, "PTP", String.format("文件处理完成: %s, 耗时: %dms", fileName, System.currentTimeMillis() - start));
                    } catch (Exception e) {
                        LogHelper.e(e);
                    }
                });
            }
            return ret;
        }

        @Override
        public FtpletResult onUploadUniqueStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            LogHelper.i("onUploadUniqueStart:" + request.getArgument());
            return super.onUploadUniqueStart(session, request);
        }

        @Override
        public FtpletResult onUploadUniqueEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
            LogHelper.i("onUploadUniqueEnd:" + request.getArgument());
            return super.onUploadUniqueEnd(session, request);
        }
    }

}
