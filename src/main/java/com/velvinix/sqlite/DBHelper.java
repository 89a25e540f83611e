/*
 * Opens velvinix.db through SQLiteOpenHelper, creating both tables on first open, and caches one
 * DaoSession in a static field for the whole process.
 */
package com.velvinix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the WiFi devices and groups of a learned user. getDaoSession opens it
 * once and keeps the session in daoSession.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "velvinix.db";
    private static final int DB_VERSION = 1;

    public static DaoSession daoSession;

    /**
     * Private, so the only way in is through getDaoSession.
     */
    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            // getWritableDatabase runs onCreate when the file is new, so the tables exist before
            // the DAOs use them. Later calls return the cached session and ignore the context they
            // are given.
            daoSession = new DaoSession(new DBHelper(context).getWritableDatabase());
        }
        return daoSession;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WiFiDevDao.CREATE_TABLE);
        db.execSQL(WIFIGroupModelDao.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
