/*
 * Maps WIFIGroupModel objects to rows: writes go through values, and loadAll reads each cursor row
 * in COLUMNS order. update and deleteByKey find the row by GROUPID.
 */
package com.velvinix.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvinix.model.http.WIFIGroupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Table WIFI_GROUP: one row per WIFIGroupModel, keyed by its group id. A group inserted without
 * an id gets the next one from SQLite.
 */
public class WIFIGroupModelDao {
    private static final String TABLE = "WIFI_GROUP";
    private static final String[] COLUMNS = {"GROUPID", "GROUPCOLOR", "GROUPNAME", "GROUPADDDEVS"};
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (GROUPID INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " GROUPCOLOR INTEGER, GROUPNAME TEXT, GROUPADDDEVS TEXT)";

    private final SQLiteDatabase db;

    WIFIGroupModelDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<WIFIGroupModel> loadAll() {
        List<WIFIGroupModel> list = new ArrayList<WIFIGroupModel>();
        // No ordering is asked for, so the list comes in whatever order SQLite returns the rows.
        Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow COLUMNS; a NULL colour is read back as null rather than as
                // a number.
                list.add(new WIFIGroupModel(cursor.getLong(0), cursor.isNull(1) ? null : cursor.getInt(1),
                        cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading throws.
            cursor.close();
        }
        return list;
    }

    public void insert(WIFIGroupModel group) {
        // An id that already exists makes insert return -1 without throwing, so the stored row
        // stays as it was.
        db.insert(TABLE, null, values(group));
    }

    public void update(WIFIGroupModel group) {
        // Rows are matched on GROUPID; when nothing matches, nothing is written.
        db.update(TABLE, values(group), "GROUPID = ?", new String[]{String.valueOf(group.getGroupid())});
    }

    public void deleteByKey(Long groupid) {
        // A null key is bound as the text "null", which matches no row.
        db.delete(TABLE, "GROUPID = ?", new String[]{String.valueOf(groupid)});
    }

    private static ContentValues values(WIFIGroupModel group) {
        ContentValues values = new ContentValues();
        values.put("GROUPID", group.getGroupid());
        values.put("GROUPCOLOR", group.getGroupcolor());
        values.put("GROUPNAME", group.getGroupname());
        values.put("GROUPADDDEVS", group.getGroupadddevs());
        return values;
    }
}
