/*
 * Defines the on-device schema for upload records and downloaded-file records and builds it
 * through the SQLiteOpenHelper lifecycle. Fresh creation and any upgrade from a version below 7
 * both drop the two tables and recreate them from the same SQL strings, so the schema is written
 * in one place and no row survives an upgrade.
 */
package com.rallerel.utime.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteService extends SQLiteOpenHelper {

    private static final String DB_NAME = "KA_PAI_2";
    private static final int DB_VERSION = 7;

    /**
     * Upload tasks keyed by task_id; photo_id, cache_index and update_time become 0 when an insert
     * leaves them out.
     */
    private static final String CREATE_UPLOAD_SQL = "CREATE TABLE IF NOT EXISTS UPLOAD_RECODE (task_id VARCHAR(20)" +
            " PRIMARY KEY, user_code VARCHAR(20), only_cache INT, device_serial VARCHAR(100), object_handler INT, " +
            "object_id VARCHAR(100),album_id VARCHAR(50), label_id BIGINT, max_size INT, connect_type VARCHAR(5), " +
            "photo_name VARCHAR(100), thumb_path VARCHAR(300), " +
            "origin_path VARCHAR(300), oss_path VARCHAR(100), photo_id BIGINT DEFAULT 0, " +
            "upload_status VARCHAR(20), failed_code INT, failed_reason VARCHAR(1000), cache_index INT DEFAULT 0, " +
            "update_time BIGINT DEFAULT 0 )";

    /**
     * SQLite assigns object_handler on insert; file length, width, height, the corrupted flag and
     * update_time become 0 when omitted.
     */
    private static final String CREATE_FTP_RECODE_SQL = "CREATE TABLE IF NOT EXISTS FTP_RECODE ("
            + "object_handler INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "user_code VARCHAR(20), album_id VARCHAR(100), photo_name VARCHAR(100), origin_path VARCHAR(300), "
            + "thumb_path VARCHAR(300), file_md5 VARCHAR(32), file_length INT DEFAULT 0, photo_width INT DEFAULT 0, "
            + "photo_height INT DEFAULT 0, capture_time VARCHAR(30), corrupted INT DEFAULT 0, update_time BIGINT DEFAULT 0 )";

    SqliteService(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            db.execSQL("DROP TABLE IF EXISTS UPLOAD_RECODE");
            db.execSQL("DROP TABLE IF EXISTS FTP_RECODE");

            //表：上传文件记录
            db.execSQL(CREATE_UPLOAD_SQL);
            //表：FTP下载信息记录
            db.execSQL(CREATE_FTP_RECODE_SQL);

        } catch (Exception e) {
            // Rethrown, so the helper does not mark the database created and builds it again on
            // the next open.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.dbUpgrade(db, oldVersion, newVersion);
    }

    private void dbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // With DB_VERSION at 7, every upgrade arrives with oldVersion below 7, so this branch
        // always runs and discards all stored records; for example a version 5 database comes back
        // with two empty tables.
        if (oldVersion < 7) {

            db.execSQL("DROP TABLE IF EXISTS UPLOAD_RECODE");
            db.execSQL("DROP TABLE IF EXISTS FTP_RECODE");

            //表：上传文件记录
            db.execSQL(CREATE_UPLOAD_SQL);
            //表：FTP下载信息记录
            db.execSQL(CREATE_FTP_RECODE_SQL);
        }
    }

}
