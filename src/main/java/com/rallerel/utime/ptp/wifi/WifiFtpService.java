/*
 * Runs an embedded Apache FtpServer that receives photo uploads into an album directory and turns
 * each uploaded JPEG into a PhotoObjectInfo for the camera layer. serverStart builds a single-user
 * server, registers an FtpCamera with CameraService and publishes the connection details. From
 * then on, KpFtplet hands each finished upload to onObjectAdded. On a background thread, that
 * method hashes the file, writes a thumbnail, inserts an FTP_RECODE row and notifies the current
 * camera. The static fields are shared by every method. BASE_DIR and CURRENT_ALBUM_ID must be set
 * by serverStart before uploads arrive, because they build the file paths and the album column of
 * each row.
 */
package com.rallerel.utime.ptp.wifi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rallerel.utime.AppConfig;
import com.rallerel.utime.MainLog;
import com.rallerel.utime.MainMessage;
import com.rallerel.utime.MainThread;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.ptp.CameraService;
import com.rallerel.utime.ptp.CameraUtil;
import com.rallerel.utime.ptp.model.PhotoObjectInfo;
import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.sqlite.DatabaseService;
import com.rallerel.utime.util.FileUtil;
import com.rallerel.utime.util.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
     * The single running server; it is null before start, after serverStop, or after a failed
     * start.
     */
    private static FtpServer ftpServer;

    /**
     * Format stored in capture_time: compact date, a literal T, compact time, then one
     * fractional-second digit.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.S");

    /**
     * Album the server is bound to. It is set only after a successful start and cleared by
     * serverStop; onWifiIpChanged reads it to decide whether to start or republish.
     */
    static String CURRENT_ALBUM_ID = null;

    /**
     * Host names of connected clients. A name is added only while the set holds fewer than 5
     * entries, and serverStop clears the set.
     */
    private static final Set<String> CONNECTED_HOST_SET = new HashSet<>(8);

    final static String TABLE_NAME = "FTP_RECODE";

    /**
     * MD5 digests of photos already known for the current album, used to skip re-importing
     * identical content. getObjectHandles and onObjectAdded fill it, and serverStop clears it.
     */
    final static Set<String> ALBUM_RECODE_MAP = new HashSet<>(128);

    /**
     * Storage id stamped on every PhotoObjectInfo built by buildPhotoObjectInfo.
     */
    final static int DEFAULT_STORAGE_ID = 0x10001;

    /**
     * Last Wi-Fi address seen by onWifiIpChanged; it is the value published to listeners.
     */
    private static String SERVER_IP = null;

    /**
     * On-disk root of the FTP user's home. Session working directories are appended to it to
     * locate uploaded files.
     */
    private static String BASE_DIR = null;

    /**
     * Does nothing while CameraService already holds a camera, so an FTP camera never replaces
     * another one. On any setup exception, ftpServer is reset to null and no camera is registered,
     * although BASE_DIR may already point at the new album.
     */
    public static void serverStart(String albumId) {
        if (CameraService.getCamera() != null) {
            return;
        }

        try {
            FtpServerFactory factory = new FtpServerFactory();
            ConnectionConfigFactory config = new ConnectionConfigFactory();
            // With anonymous login off, only the single user saved below can connect.
            config.setAnonymousLoginEnabled(false);
            config.setMaxLogins(AppConfig.Wifi.FTP_MAX_LOGINS);
            factory.setConnectionConfig(config.createConnectionConfig());

            BASE_DIR = CameraUtil.getFtpDir(albumId);

            BaseUser user = new BaseUser();
            user.setHomeDirectory(BASE_DIR);
            user.setName(AppConfig.Wifi.FTP_NAME);
            user.setPassword(AppConfig.Wifi.FTP_PASSWORD);
            List<Authority> authorities = new ArrayList<>();
            // WritePermission is what allows uploads into the home directory.
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);

            // 注册用户
            factory.getUserManager().save(user);

            ListenerFactory listenerFactory = new ListenerFactory();
            // This port is also hard-coded in onFtpServerUpdated; change both together or clients
            // will be told the wrong port.
            listenerFactory.setPort(3659);

            factory.addListener("default", listenerFactory.createListener());
            Map<String, Ftplet> ftplets = new HashMap<>(4);
            // Installing KpFtplet is what links finished uploads to onObjectAdded.
            ftplets.put("ftpService", new KpFtplet());
            factory.setFtplets(ftplets);

            ftpServer = factory.createServer();
            ftpServer.start();
            // The album id is assigned only after start() returns, so a start that throws leaves
            // the previous value in place.
            CURRENT_ALBUM_ID = albumId;
            CameraService.onCameraInit(new FtpCamera());
            // SERVER_IP can still be null here; in that case listeners receive a null payload, as
            // if no server were reachable.
            onFtpServerUpdated(SERVER_IP);
        } catch (Exception e) {
            e.printStackTrace();
            ftpServer = null;
        }
    }

    /**
     * Resets all shared state before stopping, so uploads processed later no longer have an album
     * or base directory. Clearing CURRENT_ALBUM_ID also stops onWifiIpChanged from restarting the
     * server. Week-old records are then purged asynchronously, and a null message tells listeners
     * the server is gone.
     */
    public static void serverStop() {
        CURRENT_ALBUM_ID = null;
        ALBUM_RECODE_MAP.clear();
        BASE_DIR = null;
        CONNECTED_HOST_SET.clear();
        if (ftpServer != null) {
            // The server is suspended before it is stopped.
            ftpServer.suspend();
            ftpServer.stop();
            ftpServer = null;
        }
        clearExpiredRecode();
        MainLog.getInstance().save(new MainLog.LogMap("PTP", "FTP_INFO").put("data", "null"));
        MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.ALBUM, MainMessage.MessageType.ALBUM_ON_CAMERA_FTP_SERVER_UPDATED, null);
    }

    /**
     * Removes the row with this handler, plus its original and thumbnail files, on the common
     * thread.
     */
    public static void deleteFtpCorruptedPhoto(int objectHandler) {
        MainThread.COMMON_THREAD.execute(() -> {
            clearFtpRecode("object_handler = ?", new String[]{String.valueOf(objectHandler)});
        });
    }


    /**
     * Synchronized so concurrent IP changes don't interleave updates to SERVER_IP and starts. A
     * null ip clears the address and publishes null. With an album bound but no server, it stores
     * the ip and starts the server. With a running server, it republishes only when the ip differs
     * from SERVER_IP, so repeating the same address is a no-op. With no album, it only remembers
     * the ip for the next serverStart.
     */
    public synchronized static void onWifiIpChanged(String ip) {
        if (ip == null) {
            SERVER_IP = null;
            onFtpServerUpdated(null);
        } else {
            String currentAlbumId = CURRENT_ALBUM_ID;
            if (currentAlbumId != null) {
                if (ftpServer == null) {
                    SERVER_IP = ip;
                    serverStart(currentAlbumId);
                } else {
                    // and ip change
                    if (!ip.equals(SERVER_IP)) {
                        SERVER_IP = ip;
                        onFtpServerUpdated(ip);
                    }
                }
            } else {
                SERVER_IP = ip;
            }
        }
    }

    /**
     * A non-null ip produces a map of ip, port, user name and password for the album message, and
     * the ip is logged. A null ip sends a null payload.
     */
    private static void onFtpServerUpdated(String ip) {
        if (ip != null) {
            WritableMap map = Arguments.createMap();
            map.putString("ip", ip);
            map.putInt("port", 3659);
            map.putString("name", AppConfig.Wifi.FTP_NAME);
            map.putString("password", AppConfig.Wifi.FTP_PASSWORD);

            MainLog.getInstance().save(new MainLog.LogMap("PTP", "FTP_INFO").put("ip", ip));
            MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.ALBUM, MainMessage.MessageType.ALBUM_ON_CAMERA_FTP_SERVER_UPDATED, map);
        } else {
            MainMessage.getInstance().sendMessage(MainMessage.MessageWhat.ALBUM, MainMessage.MessageType.ALBUM_ON_CAMERA_FTP_SERVER_UPDATED, null);
        }
    }

    /**
     * Loads every row for the current user and CURRENT_ALBUM_ID. Rows whose original file no
     * longer exists make buildPhotoObjectInfo return null; they are skipped and their MD5 is not
     * remembered, so uploading that content again imports it anew. Any exception is printed and
     * the rows read so far are returned. closeDatabase in finally balances openDatabase.
     */
    public static List<PhotoObjectInfo> getObjectHandles() {
        List<PhotoObjectInfo> rsList = new ArrayList<>();
        SQLiteDatabase database = DatabaseService.getInstance().openDatabase();
        try (Cursor cursor = database.query(TABLE_NAME, new String[]{"object_handler", "photo_name", "origin_path", "thumb_path", "file_md5"
                , "file_length", "photo_width", "photo_height", "capture_time", "corrupted"}
                , "user_code = ? AND album_id = ?", new String[]{UTAppInfoModule.userCode, CURRENT_ALBUM_ID}
                , null, null, "user_code DESC", null)) {
            while (cursor.moveToNext()) {
                PhotoObjectInfo info = buildPhotoObjectInfo(cursor.getInt(cursor.getColumnIndexOrThrow("object_handler"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("photo_name"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("origin_path"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("thumb_path"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("file_length"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("photo_width"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("photo_height"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("capture_time"))
                        , cursor.getInt(cursor.getColumnIndexOrThrow("corrupted")) == 1
                );
                if (info != null) {
                    rsList.add(info);
                    ALBUM_RECODE_MAP.add(cursor.getString(cursor.getColumnIndexOrThrow("file_md5")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }
        return rsList;
    }


    /**
     * Runs on the common thread, so the FTP callback returns at once. Only names ending in JPG or
     * JPEG, in any case, are processed: "a.Jpeg" is accepted, while "a.png" is deleted. Any
     * exception while reading, decoding or writing also deletes the uploaded file.
     */
    private static void onObjectAdded(String filePath, String fileName) {
        MainThread.COMMON_THREAD.execute(() -> {
            // filePath is the session's virtual working directory, so it is appended to BASE_DIR
            // to reach the real file.
            File file = new File(BASE_DIR + filePath, fileName);
            if (fileName.toUpperCase(Locale.ROOT).endsWith("JPG") || fileName.toUpperCase(Locale.ROOT).endsWith("JPEG")) {
                MainLog.getInstance().save(new MainLog.LogMap("PTP", "WifiFtpService.onObjectAdded.1").put("filePath", filePath).put("fileName", fileName));
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // available() serves as the file size. The file is read into memory once, and
                    // those bytes feed the corruption check, EXIF parsing, MD5 and decoding.
                    byte[] bytes = new byte[inputStream.available()];
                    if (inputStream.read(bytes) >= 0) {
                        boolean corrupted = FileUtil.imageCorrupted("JPG", bytes);
                        String captureTime = getCaptureTime(bytes);
                        String md5 = MD5Util.getMD5String(bytes);

                        // Content already known by MD5 returns here, before any thumbnail or row
                        // is created; the uploaded file itself is kept.
                        if (ALBUM_RECODE_MAP.contains(md5)) {
                            return;
                        }

                        MainLog.getInstance().save(new MainLog.LogMap("PTP", "WifiFtpService.onObjectAdded.2").put("fileName", fileName));

                        // If the bytes cannot be decoded, getWidth throws and the catch block
                        // deletes the file.
                        Bitmap originBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        int width = originBitmap.getWidth();
                        int height = originBitmap.getHeight();
                        Bitmap thumb = FileUtil.compress(originBitmap, 300);
                        // The thumbnail path replaces every "origin" in the full path with
                        // "thumb". clearFtpRecode applies the same substitution to delete it, so
                        // both must stay in step.
                        File thumbFile = new File(file.getPath().replace("origin", "thumb"));
                        FileUtil.writeBitmap2File(thumbFile, thumb);

                        // The SQLite row id becomes the object handler; -1 means the insert
                        // failed.
                        int objectHandler = insertUploadRecode(file, thumbFile, md5, bytes.length, width, height, captureTime, corrupted);
                        Camera currentCamera = CameraService.getCamera();

                        // The camera is notified only if it is still an FtpCamera. The MD5 is
                        // remembered only after notification, so a row inserted while another
                        // camera is active is not marked as known in memory.
                        if (objectHandler > -1 && currentCamera instanceof FtpCamera) {
                            PhotoObjectInfo info = buildPhotoObjectInfo(objectHandler, fileName
                                    , file.getPath(), thumbFile.getPath(), bytes.length, width, height, captureTime, corrupted);
                            if (info != null) {
                                currentCamera.onObjectAdded(objectHandler, true, info);
                                ALBUM_RECODE_MAP.add(md5);
                            }
                        }
                    }
                } catch (Exception e) {
                    fileDelete(file);
                }
            } else {
                fileDelete(file);
            }
        });
    }

    /**
     * The delete result and any exception are ignored; a missing file is not an error.
     */
    private static void fileDelete(File file) {
        try {
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Reads DateTimeDigitized from EXIF as "yyyy:MM:dd HH:mm:ss" and reformats it with FORMATTER.
     * A missing tag falls back to the current time. Any read or parse exception returns null,
     * which is then stored in capture_time.
     */
    private static String getCaptureTime(byte[] bytes) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            if (dateTime != null) {
                // Parse into LocalDateTime
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");
                LocalDateTime localDateTime = LocalDateTime.parse(dateTime, formatter);
                return FORMATTER.format(localDateTime);
            }
        } catch (Exception e) {
            return null;
        }
        // No EXIF capture time: fall back to the current time
        return FORMATTER.format(LocalDateTime.now());
    }

    /**
     * update_time stores the insert time in milliseconds, which is what clearExpiredRecode
     * compares against. The long row id is cast to int. Both an exception and a failed insert
     * yield -1.
     */
    private static int insertUploadRecode(File originFile, File thumbFile, String md5, int length, int width, int height, String captureTime, boolean corrupted) {
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("user_code", UTAppInfoModule.userCode);
            values.put("album_id", CURRENT_ALBUM_ID);
            values.put("photo_name", originFile.getName());
            values.put("origin_path", originFile.getPath());
            values.put("thumb_path", thumbFile.getPath());
            values.put("file_md5", md5);
            values.put("file_length", length);
            values.put("photo_width", width);
            values.put("photo_height", height);
            values.put("capture_time", captureTime);
            values.put("corrupted", (corrupted ? 1 : 0));
            values.put("update_time", System.currentTimeMillis());
            long dateStorageHandler = db.insert(TABLE_NAME, null, values);
            return (int) dateStorageHandler;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }
    }

    /**
     * Returns null when the original file is missing, which lets callers drop stale rows. The
     * thumbnail size and dimensions reuse the original's values, not the thumbnail's.
     */
    private static PhotoObjectInfo buildPhotoObjectInfo(int objectHandler, String mFilename, String originPath, String thumbPath, int mObjectCompressedSize, int mImagePixWidth, int mImagePixHeight, String mCaptureDate, boolean corrupted) {
        File originPhoto = new File(originPath);
        if (originPhoto.exists()) {
            PhotoObjectInfo info = new PhotoObjectInfo();
            info.mStorageID = DEFAULT_STORAGE_ID;
            info.mThumbFormat = 0x3801;
            info.mObjectFormatCode = 0x3801;
            info.mObjectCompressedSize = mObjectCompressedSize;
            info.mThumbCompressedSize = mObjectCompressedSize;
            info.objectHandler = objectHandler;

            info.mImagePixWidth = mImagePixWidth;
            info.mThumbPixWidth = mImagePixWidth;
            info.mImagePixHeight = mImagePixHeight;
            info.mThumbPixHeight = mImagePixHeight;

            info.mFilename = mFilename;
            info.originPath = originPath;
            info.thumbPath = thumbPath;
            info.mCaptureDate = mCaptureDate;

            info.corrupted = corrupted;
            return info;
        }
        return null;
    }

    /**
     * 清理一周前的上传记录及对应文件
     */
    private static void clearExpiredRecode() {
        MainThread.COMMON_THREAD.execute(() -> {
            // 7*24*60*60*1000 = 604,800,000 ms, so rows last updated more than seven days before
            // now are selected.
            final long week = 7 * 24 * 60 * 60 * 1000L;
            clearFtpRecode("update_time < ?", new String[]{String.valueOf(System.currentTimeMillis() - week)});
        });
    }

    /**
     * Works in two phases. It first collects handler-to-path pairs and closes the database, then
     * deletes those rows with an IN list built from integer handlers (for example, handlers 3 and
     * 7 give "IN (3, 7)"), and finally deletes each original file and its thumbnail. whereClause
     * and whereArgs go to query unchanged. If the query fails, the map stays empty and nothing is
     * deleted.
     */
    static void clearFtpRecode(String whereClause, String[] whereArgs) {
        Map<Integer, String> pathMap = new HashMap<>();

        SQLiteDatabase database = DatabaseService.getInstance().openDatabase();
        try (Cursor cursor = database.query(TABLE_NAME, new String[]{"object_handler, origin_path"}
                , whereClause, whereArgs
                , null, null, "user_code DESC", null)) {
            while (cursor.moveToNext()) {
                pathMap.put(cursor.getInt(cursor.getColumnIndexOrThrow("object_handler"))
                        , cursor.getString(cursor.getColumnIndexOrThrow("origin_path"))
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }

        // With no matching rows, no DELETE is issued and no files are touched.
        if (pathMap.size() > 0) {
            String params = pathMap.keySet().stream().map(String::valueOf).collect(Collectors.joining(", "));
            SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
            try {
                db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE object_handler IN (" + params + ")");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseService.getInstance().closeDatabase();
            }

            pathMap.values().forEach(path -> {
                fileDelete(new File(path));
                fileDelete(new File(path.replace("origin", "thumb")));
            });
        }
    }

    /**
     * Server callbacks. onConnect tracks hosts and onUploadEnd triggers import; the other
     * overrides log and return a default result.
     */
    private static class KpFtplet extends DefaultFtplet {

        public KpFtplet() {
        }

        @Override
        public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
            // Host names are recorded only while the set holds fewer than 5 entries. Further hosts
            // still connect but are not added.
            String hostName = session.getClientAddress().getHostName();
            if (CONNECTED_HOST_SET.size() < 5) {
                CONNECTED_HOST_SET.add(hostName);
            }
            return super.onConnect(session);
        }

        @Override
        public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
            Log.i("PTP", "onDisconnect ---> " + session.getClientAddress().getHostName());
            return super.onDisconnect(session);
        }

        @Override
        public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            Log.i("PTP", "onDisconnect ---> " + session.getClientAddress().getHostName());
            return super.onDisconnect(session);
        }

        @Override
        public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
            // The working directory is the FTP virtual path, and the request argument is the
            // uploaded file name; onObjectAdded combines both with BASE_DIR.
            String filePath = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();
            String fileName = request.getArgument();
            MainLog.getInstance().save(new MainLog.LogMap("PTP", "WifiFtpService.onUploadEnd").put("filePath", filePath).put("fileName", fileName));
            // Processing is queued, so this returns before the photo is imported.
            onObjectAdded(filePath, fileName);
            return super.onUploadEnd(session, request);
        }

        @Override
        public FtpletResult onUploadUniqueStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            Log.i("PTP", "onUploadUniqueStart ---> " + request.getArgument());
            return super.onUploadUniqueStart(session, request);
        }

        @Override
        public FtpletResult onUploadUniqueEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
            Log.i("PTP", "onUploadUniqueEnd ---> " + request.getArgument());
            return super.onUploadUniqueEnd(session, request);
        }
    }
}
