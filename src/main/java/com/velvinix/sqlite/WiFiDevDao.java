/*
 * Maps WiFiDev objects to rows of an SQLite table and back, through one open SQLiteDatabase handed
 * in by the caller. Writes build ContentValues with values(). Reads go through query cursors whose
 * columns come back in COLUMNS order, and read() turns each row into a WiFiDev by position. Each
 * method opens and closes its own cursor, so no cursor outlives a call.
 */
package com.velvinix.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvinix.model.http.WiFiDev;

import java.util.ArrayList;
import java.util.List;

/**
 * Table WIFI_DEV: one row per WiFiDev, keyed by its upper-case MAC address.
 */
public class WiFiDevDao {
    private static final String TABLE = "WIFI_DEV";
    /**
     * read() depends on this order: index 0 is MAC_ADDRESS and index 9 is SHARE_DATE, so adding or
     * moving a column means changing read() too.
     */
    private static final String[] COLUMNS = {"MAC_ADDRESS", "DEVICE_TYPE", "AUTH_CODE", "DEVICE_NAME",
            "IMAGE_NAME", "ORDER_NUMBER", "LAST_OPERATION", "SHARE_FLAG", "SHARE_FROM", "SHARE_DATE"};
    /**
     * MAC_ADDRESS is the primary key, so a second insert for the same address is refused;
     * SQLiteDatabase.insert reports this by returning -1 instead of throwing.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (MAC_ADDRESS TEXT PRIMARY KEY NOT NULL,"
            + " DEVICE_TYPE TEXT, AUTH_CODE TEXT, DEVICE_NAME TEXT, IMAGE_NAME TEXT, ORDER_NUMBER INTEGER,"
            + " LAST_OPERATION INTEGER, SHARE_FLAG INTEGER, SHARE_FROM TEXT, SHARE_DATE TEXT)";

    private final SQLiteDatabase db;

    WiFiDevDao(SQLiteDatabase db) {
        this.db = db;
    }

    public WiFiDev load(String macAddress) {
        Cursor cursor = db.query(TABLE, COLUMNS, "MAC_ADDRESS = ?", new String[]{macAddress}, null, null, null);
        try {
            // The match is on exact text, so the address must be in the same case as the stored
            // one; no matching row gives null.
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public List<WiFiDev> loadAll() {
        List<WiFiDev> list = new ArrayList<WiFiDev>();
        // There is no ORDER BY, so the list comes in whatever order SQLite returns; an empty table
        // gives an empty list.
        Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void insert(WiFiDev dev) {
        db.insert(TABLE, null, values(dev));
    }

    public void update(WiFiDev dev) {
        // Only changes an existing row; for an unknown MAC nothing is written and no row is added.
        db.update(TABLE, values(dev), "MAC_ADDRESS = ?", new String[]{dev.getMacAddress()});
    }

    public void deleteByKey(String macAddress) {
        db.delete(TABLE, "MAC_ADDRESS = ?", new String[]{macAddress});
    }

    private static ContentValues values(WiFiDev dev) {
        ContentValues values = new ContentValues();
        values.put("MAC_ADDRESS", dev.getMacAddress());
        values.put("DEVICE_TYPE", dev.getDeviceType());
        values.put("AUTH_CODE", dev.getAuthCode());
        values.put("DEVICE_NAME", dev.getDeviceName());
        values.put("IMAGE_NAME", dev.getImageName());
        values.put("ORDER_NUMBER", dev.getOrderNumber());
        values.put("LAST_OPERATION", dev.getLastOperation());
        values.put("SHARE_FLAG", dev.getShareFlag());
        values.put("SHARE_FROM", dev.getShareFrom());
        values.put("SHARE_DATE", dev.getShareDate());
        return values;
    }

    /**
     * The isNull checks keep a SQL NULL in the three integer columns as null, where getInt or
     * getLong alone would turn it into 0.
     */
    private static WiFiDev read(Cursor cursor) {
        return new WiFiDev(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4),
                cursor.isNull(5) ? null : cursor.getInt(5), cursor.isNull(6) ? null : cursor.getLong(6),
                cursor.isNull(7) ? null : cursor.getInt(7),
                cursor.getString(8), cursor.getString(9));
    }
}
