/*
 * Created by DBHelper with the open database; it gives both DAOs the same handle, so all their
 * work goes through one connection.
 */
package com.velvinix.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tables of the open database, one DAO each.
 */
public class DaoSession {
    private final WiFiDevDao wiFiDevDao;
    private final WIFIGroupModelDao wifiGroupModelDao;

    DaoSession(SQLiteDatabase db) {
        wiFiDevDao = new WiFiDevDao(db);
        wifiGroupModelDao = new WIFIGroupModelDao(db);
    }

    public WiFiDevDao getWiFiDevDao() {
        return wiFiDevDao;
    }

    public WIFIGroupModelDao getWIFIGroupModelDao() {
        return wifiGroupModelDao;
    }
}
