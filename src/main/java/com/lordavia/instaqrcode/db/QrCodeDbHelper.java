/*
 * Opens version 2 of the qrCode.db SQLite file holding saved QR codes, sharing one helper through
 * getInstance. New installs get the full table, and version 1 databases gain the qr_path column on
 * upgrade.
 */
package com.lordavia.instaqrcode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QrCodeDbHelper extends SQLiteOpenHelper {

    private  String createTableSql = "CREATE TABLE table_qrCode(qr_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "qr_title TEXT," +
            "qr_content TEXT," +
            "qr_path TEXT," +
            "qr_img BLOB)";

    public QrCodeDbHelper(Context context) {
        super(context,"qrCode.db",null,2);
    }

    public static QrCodeDbHelper instance;

    /**
     * Synchronized so that concurrent first calls build one helper; later calls return that helper
     * whatever context they pass.
     */
    public static synchronized QrCodeDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new QrCodeDbHelper(context);
        }
        return instance;
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 1-to-2 step is handled; other version pairs leave the schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("Alter table table_qrCode add column qr_path TEXT ");
        }

    }


}
