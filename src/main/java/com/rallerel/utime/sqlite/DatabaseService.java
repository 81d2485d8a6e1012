/*
 * Shares one SQLite connection by counting opens: initialize must run before getInstance returns
 * anything but null, and each openDatabase needs a matching closeDatabase, both synchronized so
 * count and handle change together.
 */
package com.rallerel.utime.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseService {

    private static DatabaseService instance;

    private final AtomicInteger dbOpenCounter = new AtomicInteger();

    private static SqliteService sqliteManager;

    private SQLiteDatabase sqLiteDatabase;

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DatabaseService();
            sqliteManager = new SqliteService(context);
        }
    }

    public static synchronized DatabaseService getInstance() {
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the 0-to-1 step opens; a second open at count 2 reuses the handle, and closes back
        // to 1 then 0 shut it once.
        if (dbOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            sqLiteDatabase = sqliteManager.getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    public synchronized void closeDatabase() {
        if (dbOpenCounter.decrementAndGet() == 0) {
            sqLiteDatabase.close();
        }
    }

}
