/*
 * Persists per-album photo object records in the OBJECT_INFO SQLite table: one query loads an
 * album's rows into a map of SimpleObjectInfo, and two writers insert or update a single row built
 * from a SimpleObjectInfo. Every method opens the shared database through DatabaseService and
 * calls closeDatabase in a finally block, so each open is matched by one close even when the body
 * throws. Failures are caught as Throwable and logged rather than rethrown, so callers never see
 * an exception and cannot tell a failed operation from a successful one.
 */
package com.rallerel.utime.album;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallerel.utime.sqlite.DatabaseService;

import java.util.HashMap;

public class DbHelper {
    private static final String OBJECT_INFO_TABLE_NAME = "OBJECT_INFO";

    /**
     * Returns every row whose album_id equals albumId, keyed by the objId that SimpleObjectInfo
     * composes from capture_time and filename; rows sharing both values collapse to the last one
     * read. On an error the map keeps the rows read before it and is still returned, possibly
     * empty.
     */
    public static HashMap<String, SimpleObjectInfo> selectAllObjectInfoByAlbum(String albumId) {
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        HashMap<String, SimpleObjectInfo> mapObject = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = db.query(OBJECT_INFO_TABLE_NAME,
                    new String[]{"object_id", "object_handler", "filename", "capture_time", "thumb_path",
                            "origin_path", "storage_id", "width", "height", "corrupted"},
                    "album_id = ?",
                    new String[]{albumId},
                    null, null, null);
            while (cursor.moveToNext()) {
                int objectHandler = cursor.getInt(cursor.getColumnIndexOrThrow("object_handler"));
                String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                String captureTime = cursor.getString(cursor.getColumnIndexOrThrow("capture_time"));
                String thumbPath = cursor.getString(cursor.getColumnIndexOrThrow("thumb_path"));
                String originPath = cursor.getString(cursor.getColumnIndexOrThrow("origin_path"));
                int storageId = cursor.getInt(cursor.getColumnIndexOrThrow("storage_id"));
                int width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
                int height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
                // corrupted is stored as an integer and only the value 1 counts as true below, so
                // 0 or any other number gives false.
                int corrupted = cursor.getInt(cursor.getColumnIndexOrThrow("corrupted"));
                // The nine-argument constructor slices capture_time, so a value shorter than eight
                // characters or null throws, lands in the catch below and ends the loop early.
                SimpleObjectInfo object = new SimpleObjectInfo(objectHandler, filename, captureTime,
                        thumbPath, originPath, storageId, width, height, corrupted == 1);
                mapObject.put(object.objId, object);
            }
        } catch (Throwable e) {
            LogHelper.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs after the cursor is closed so the cursor is released before the shared database
            // close is requested.
            DatabaseService.getInstance().closeDatabase();
        }
        LogHelper.i("selectAllObjectInfoByAlbum Size = " + mapObject.size());
        return mapObject;
    }

    /**
     * Rewrites the row matching both object_id and album_id with every field of object; if no such
     * row exists nothing is written and no row is added, so new objects must go through insert.
     */
    public static void update(String albumId, SimpleObjectInfo object) {
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("object_id", object.objId);
            values.put("album_id", albumId);
            values.put("object_handler", object.objHandler);
            values.put("filename", object.fName);
            values.put("capture_time", object.capTime);
            values.put("thumb_path", object.thumbPath);
            values.put("origin_path", object.originPath);
            values.put("storage_id", object.storageId);
            values.put("width", object.width);
            values.put("height", object.height);
            // Booleans are written as 1 or 0, which matches the equals-1 test used when reading.
            values.put("corrupted", object.corrupted ? 1 : 0);
            LogHelper.i("Update Object Info  " + object.toString());
            db.update(OBJECT_INFO_TABLE_NAME, values, "object_id = ? AND album_id = ?", new String[]{object.objId, albumId});
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }
    }

    /**
     * Adds a new row for object under albumId. SQLiteDatabase.insert reports its own failures,
     * such as a constraint conflict, by returning -1 rather than throwing, and that result is
     * discarded here, so the log line below runs either way.
     */
    public static void insert(String albumId, SimpleObjectInfo object) {
        SQLiteDatabase db = DatabaseService.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("object_id", object.objId);
            values.put("album_id", albumId);
            values.put("object_handler", object.objHandler);
            values.put("filename", object.fName);
            values.put("capture_time", object.capTime);
            values.put("thumb_path", object.thumbPath);
            values.put("origin_path", object.originPath);
            values.put("storage_id", object.storageId);
            values.put("width", object.width);
            values.put("height", object.height);
            values.put("corrupted", object.corrupted ? 1 : 0);
            db.insert(OBJECT_INFO_TABLE_NAME, null, values);
            LogHelper.i("Insert Object Info  " + object.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DatabaseService.getInstance().closeDatabase();
        }
    }
}
