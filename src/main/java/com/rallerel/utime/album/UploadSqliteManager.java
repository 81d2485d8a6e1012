/*
 * Persists photo upload tasks in the UPLOAD_RECODE SQLite table and maps rows back to
 * PhotoTaskInfo objects. Every query goes through select, which opens the shared database from
 * DatabaseService, builds tasks row by row and closes the database in a finally block; every write
 * uses the same open-then-close pairing. Rows are scoped to the current user through
 * UTAppInfoModule.userCode, which insert stores and which the user queries and deletes read at
 * call time. Reads, insert and the user-level deletes run on the calling thread, while update and
 * deleteByIds queue their work on MainThread.COMMON_THREAD and return at once. Errors are printed
 * and swallowed, so callers see an empty or shorter list, a false result or nothing at all.
 */
package com.rallerel.utime.album;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallerel.utime.MainThread;
import com.rallerel.utime.ptp.Camera;
import com.rallerel.utime.rn.UTAppInfoModule;
import com.rallerel.utime.sqlite.DatabaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 相册照片上传记录数据库管理器
 */
public class UploadSqliteManager {

    /**
     * Table used by every method here; the delete statements spell the same name out in their SQL
     * text, so renaming the table means changing those strings too.
     */
    private static final String TABLE_NAME = "UPLOAD_RECODE";

    /**
     * 查询全部上传任务数据
     */
    static List<PhotoTaskInfo> selectAll() {
        // The always-true selection "1 = ?" bound to "1" matches every row regardless of user, so
        // this returns the tasks of all users.
        return select("1 = ?", new String[]{"1"}, null);
    }

    /**
     * 查询当前用户上传任务数据
     */
    static List<PhotoTaskInfo> selectByUser() {
        String selection = "user_code = ?";
        // userCode is read when the method runs, so the result follows whichever user is current
        // at that moment; rows inserted under another user are not returned.
        String[] selectionArgs = new String[]{UTAppInfoModule.userCode};
        return select(selection, selectionArgs, null);
    }

    /**
     * 查询当前用户的相册上传任队列
     *
     * @param albumId 相册ID
     * @return 上传任务队列
     */
    static List<PhotoTaskInfo> selectByAlbumId(String albumId) {
        // Both filters must match: a task of the same album saved under another user is excluded.
        String selection = "user_code = ? AND album_id = ?";
        String[] selectionArgs = new String[]{UTAppInfoModule.userCode, albumId};
        return select(selection, selectionArgs, null);
    }

    /**
     * 查询指定上传任务数据
     *
     * @param taskId 上传任务ID
     * @return 上传任务信息
     */
    static PhotoTaskInfo selectById(String taskId) {
        String selection = "task_id = ?";
        String[] selectionArgs = new String[]{taskId};
        // Limit "1" caps the query at one row; with no match, or when select fails, the list is
        // empty and null is returned, so callers must null-check.
        List<PhotoTaskInfo> list = select(selection, selectionArgs, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 批量查询上传任务数据
     *
     * @param taskIds 上传任务ID集合
     * @return 上传任务队列
     */
    static List<PhotoTaskInfo> selectByIds(List<String> taskIds) {
        // An empty list returns a fresh empty list without opening the database.
        if (taskIds.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per id keeps the ids as bound arguments; for ids [a, b, c] this yields
        // "?,?,?" and the clause task_id in (?,?,?).
        String placeholders = taskIds.stream().map(id -> "?").collect(Collectors.joining(","));
        return select("task_id in (" + placeholders + ")", taskIds.toArray(new String[0]), null);
    }

    /**
     * 上传任务数据查询
     *
     * @param selection     表达式
     * @param selectionArgs 表达式参数
     * @param limit         查询数量限制
     * @return 上传任务数据集合
     */
    static List<PhotoTaskInfo> select(String selection, String[] selectionArgs, String limit) {
        // The openDatabase here is balanced by the closeDatabase in the finally block, including
        // when the query throws.
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        Cursor cursor = null;
        List<PhotoTaskInfo> list = new ArrayList<>();
        try {
            // user_code is not read back; it serves only as a filter column.
            String[] columns = new String[]{"task_id", "only_cache", "device_serial", "object_handler", "object_id", "album_id", "label_id", "max_size",
                    "connect_type", "photo_name", "thumb_path", "origin_path", "photo_id", "oss_path", "upload_status", "failed_code", "failed_reason", "cache_index", "update_time"};
            cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, limit);
            while (cursor.moveToNext()) {
                // Rows whose stored connect_type string ConnectType.getInstance does not resolve
                // are skipped, so such tasks never reach callers even though they stay in the
                // table.
                Camera.ConnectType connectType = Camera.ConnectType.getInstance(cursor.getString(cursor.getColumnIndexOrThrow("connect_type")));
                if (connectType == null) {
                    continue;
                }

                String taskId = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
                int onlyCache = cursor.getInt(cursor.getColumnIndexOrThrow("only_cache"));
                String deviceSerial = cursor.getString(cursor.getColumnIndexOrThrow("device_serial"));
                int objectHandler = cursor.getInt(cursor.getColumnIndexOrThrow("object_handler"));
                String objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                String albumId = cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
                String labelId = cursor.getString(cursor.getColumnIndexOrThrow("label_id"));
                int maxSize = cursor.getInt(cursor.getColumnIndexOrThrow("max_size"));

                // only_cache is written as 1 or 0 by insert and update; any stored value other
                // than 1 reads back as false.
                PhotoTaskInfo info = new PhotoTaskInfo(connectType, taskId, onlyCache == 1, albumId, labelId, deviceSerial, objectHandler, objectId, maxSize);

                info.setPhotoName(cursor.getString(cursor.getColumnIndexOrThrow("photo_name")));
                info.setThumbPath(cursor.getString(cursor.getColumnIndexOrThrow("thumb_path")));
                info.setOriginPath(cursor.getString(cursor.getColumnIndexOrThrow("origin_path")));
                if (info.getPhotoName() != null) {
                    // The format is everything after the first dot: "IMG_01.JPG" gives "JPG",
                    // "a.b.jpg" gives "b.jpg", and a name with no dot gives the whole name because
                    // indexOf returns -1 and the substring starts at 0.
                    info.setFormat(info.getPhotoName().substring(info.getPhotoName().indexOf(".") + 1));
                }
                info.setPhotoId(cursor.getString(cursor.getColumnIndexOrThrow("photo_id")));
                info.setOssPath(cursor.getString(cursor.getColumnIndexOrThrow("oss_path")));
                // Status and failure code are stored as the enum name and an int value, mirroring
                // how insert and update write them.
                info.setUploadStatus(PhotoUploadStatus.getInstance(cursor.getString(cursor.getColumnIndexOrThrow("upload_status"))));
                info.setFailedCode(UploadFailedCode.getInstance(cursor.getInt(cursor.getColumnIndexOrThrow("failed_code"))));
                info.setFailedReason(cursor.getString(cursor.getColumnIndexOrThrow("failed_reason")));
                info.setCacheIndex(cursor.getInt(cursor.getColumnIndexOrThrow("cache_index")));
                info.setUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));

                list.add(info);
            }
        } catch (Exception e) {
            // An exception partway through the scan is printed and the rows already collected are
            // still returned.
            e.printStackTrace();
        } finally {
            // The cursor is closed before the database is released.
            if (cursor != null) {
                cursor.close();
            }
            DatabaseService.getInstance().closeDatabase();
        }
        return list;
    }

    /**
     * 插入图片上传任务信息
     *
     * @param photoTaskInfo 图片上传任务信息
     */
    static void insert(PhotoTaskInfo photoTaskInfo) {
        // Runs synchronously on the caller's thread, unlike update.
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        try {
            String userCode = UTAppInfoModule.userCode;
            ContentValues values = new ContentValues();
            values.put("task_id", photoTaskInfo.getTaskId());
            // The owner is fixed at insert time from the current user; update never rewrites this
            // column.
            values.put("user_code", userCode);
            values.put("only_cache", photoTaskInfo.isOnlyCache() ? 1 : 0);
            values.put("device_serial", photoTaskInfo.getDeviceSerial());
            values.put("object_handler", photoTaskInfo.getObjectHandler());
            values.put("object_id", photoTaskInfo.getObjectId());
            values.put("album_id", photoTaskInfo.getAlbumId());
            values.put("label_id", photoTaskInfo.getLabelId());
            values.put("max_size", photoTaskInfo.getMaxSize());
            // name() and getValue() on connect type, upload status and failure code need those to
            // be set; a null throws, the exception is printed and no row is inserted.
            values.put("connect_type", photoTaskInfo.getConnectType().name());
            values.put("photo_name", photoTaskInfo.getPhotoName());
            values.put("thumb_path", photoTaskInfo.getThumbPath());
            values.put("origin_path", photoTaskInfo.getOriginPath());
            values.put("oss_path", photoTaskInfo.getOssPath());
            values.put("photo_id", photoTaskInfo.getPhotoId());
            values.put("upload_status", photoTaskInfo.getUploadStatus().name());
            values.put("failed_code", photoTaskInfo.getFailedCode().getValue());
            // The reason passes through substringFailedReason, so null is stored as an empty
            // string and long text is cut to 1000 characters.
            values.put("failed_reason", substringFailedReason(photoTaskInfo.getFailedReason()));
            values.put("cache_index", photoTaskInfo.getCacheIndex());
            values.put("update_time", photoTaskInfo.getUpdateTime());
            // The row id returned by insert is ignored, so a rejected row goes unnoticed by the
            // caller.
            db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }
    }

    /**
     * 更新图片上传任务信息
     *
     * @param photoTaskInfo 图片上传任务信息
     */
    static void update(PhotoTaskInfo photoTaskInfo) {
        // The write is queued on COMMON_THREAD and the method returns before it happens; the
        // task's fields are read when the job runs, so changes made to photoTaskInfo in between
        // are written as well.
        MainThread.COMMON_THREAD.execute(() -> {
            SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("task_id", photoTaskInfo.getTaskId());
                values.put("only_cache", photoTaskInfo.isOnlyCache() ? 1 : 0);
                values.put("device_serial", photoTaskInfo.getDeviceSerial());
                values.put("object_handler", photoTaskInfo.getObjectHandler());
                values.put("object_id", photoTaskInfo.getObjectId());
                values.put("album_id", photoTaskInfo.getAlbumId());
                values.put("label_id", photoTaskInfo.getLabelId());
                values.put("max_size", photoTaskInfo.getMaxSize());
                values.put("connect_type", photoTaskInfo.getConnectType().name());
                values.put("photo_name", photoTaskInfo.getPhotoName());
                values.put("thumb_path", photoTaskInfo.getThumbPath());
                values.put("origin_path", photoTaskInfo.getOriginPath());
                values.put("oss_path", photoTaskInfo.getOssPath());
                values.put("photo_id", photoTaskInfo.getPhotoId());
                values.put("upload_status", photoTaskInfo.getUploadStatus().name());
                values.put("failed_code", photoTaskInfo.getFailedCode().getValue());
                values.put("failed_reason", substringFailedReason(photoTaskInfo.getFailedReason()));
                values.put("cache_index", photoTaskInfo.getCacheIndex());
                values.put("update_time", photoTaskInfo.getUpdateTime());
                // Rows are matched by task_id only; when no row has that id nothing is written and
                // no error is raised.
                db.update(TABLE_NAME, values, "task_id = ?", new String[]{photoTaskInfo.getTaskId()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseService.getInstance().closeDatabase();
            }
        });
    }

    /**
     * 删除当前用户的上传和FTP任务记录
     */
    static boolean deleteByUser() {
        // Clears both the UPLOAD_RECODE and FTP_RECODE rows of the current user.
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        boolean result = false;
        try {
            db.execSQL("DELETE FROM UPLOAD_RECODE WHERE user_code = ?", new Object[]{UTAppInfoModule.userCode});
            db.execSQL("DELETE FROM FTP_RECODE WHERE user_code = ?", new Object[]{UTAppInfoModule.userCode});
            // true only when both deletes completed; the two statements share no transaction, so
            // if the second throws, the first deletion stays and false is returned.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Deletes the current user's upload and FTP records for one album, returning true only if both
     * statements ran, as in deleteByUser.
     */
    static boolean deleteByUserAlbumId(String albumId) {
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        boolean result = false;
        try {
            db.execSQL("DELETE FROM UPLOAD_RECODE WHERE user_code = ? AND album_id = ?", new Object[]{UTAppInfoModule.userCode, albumId});
            db.execSQL("DELETE FROM FTP_RECODE WHERE user_code = ? AND  album_id = ?", new Object[]{UTAppInfoModule.userCode, albumId});
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * 删除指定上传任务记录
     *
     * @param taskIds 上传任务ID集合
     */
    static void deleteByIds(List<String> taskIds) {
        // An empty list returns without queuing any work.
        if (taskIds.isEmpty()) {
            return;
        }
        // Deletion is queued on COMMON_THREAD; the list is read when the job runs, so changes to
        // it after this call alter which rows are deleted.
        MainThread.COMMON_THREAD.execute(() -> {
            String placeholders = taskIds.stream().map(id -> "?").collect(Collectors.joining(","));
            SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
            try {
                // taskIds.toArray() supplies one bound argument per placeholder, in list order.
                db.execSQL("DELETE FROM UPLOAD_RECODE WHERE task_id IN (" + placeholders + ")", taskIds.toArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseService.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Normalizes the failure reason before storage: null becomes "", a 1500-character reason keeps
     * its first 1000 characters, and anything shorter comes back unchanged.
     */
    private static String substringFailedReason(String failedReason) {
        if (failedReason != null) {
            if (failedReason.length() >= 1000) {
                failedReason = failedReason.substring(0, 1000);
            }
        } else {
            failedReason = "";
        }
        return failedReason;
    }
}
