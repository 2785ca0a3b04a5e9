/*
 * Reads and writes QR code rows in table_qrCode through the shared helper, mapping columns to
 * QrCodeItem fields. Each method fetches a database from the helper into the db field before its
 * query. Calls need no fixed order, except that getLastInsertId reports the row from the latest
 * insert.
 */
package com.lordavia.instaqrcode.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordavia.instaqrcode.model.QrCodeItem;
import com.lordavia.instaqrcode.db.QrCodeDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QrCodeDao {
    private QrCodeDbHelper helper;
    private SQLiteDatabase db;

    public QrCodeDao(QrCodeDbHelper helper){
        this.helper=helper;

    }
    //查询最后插入的创建在Table中的id
    public int getLastInsertId(){
        db = helper.getReadableDatabase();
        // last_insert_rowid() reports the rowid of the latest insert on this connection, so this
        // must follow insert through the same helper. The FROM clause yields one copy per table
        // row, and only the first is read.
        String sql = "select last_insert_rowid() from table_qrCode";
        Cursor cursor = db.rawQuery(sql,null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    public void deleteById(int id){
        db =helper.getWritableDatabase();
        // The id is bound as an argument; an id with no matching row deletes nothing.
        String sql =  "qr_id= ?";
        String[] sqlArgs = new String[]{String.valueOf(id)};

        db.delete("table_qrCode", sql, sqlArgs);
    }


    /**
     * 把QrCodeItem对象转换成ContentValues的格式,插入到数据库中
     */
    public void insert(QrCodeItem item){
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("qr_title", item.getTitle());
        values.put("qr_content", item.getContent());
        values.put("qr_path",item.getPath());
        values.put("qr_img", item.getImg());
        db.insert("table_qrCode", null, values);

    }
    /**
     * 查询数据库中table_qrCode中qr_id == id的 qrCode对象,并返回该对象.
     */
    public QrCodeItem queryById(int id){
        db = helper.getReadableDatabase();
        String sql = "qr_id= ?";
        String[] sqlArgs = new String[]{String.valueOf(id)};
        Cursor cursor = db.query("table_qrCode", null, sql, sqlArgs,null , null, null);

        // qr_id is the primary key, so at most one row matches. The cursor is closed before the
        // item is returned, and null means no match.
        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndex("qr_title"));
            byte[] img=cursor.getBlob(cursor.getColumnIndex("qr_img"));
            String content = cursor.getString(cursor.getColumnIndex("qr_content"));
            String path = cursor.getString(cursor.getColumnIndex("qr_path"));
            QrCodeItem item = new QrCodeItem(id,title,content,path,img);

            cursor.close();
            return item;
        }
        cursor.close();
        return null;
    }


    /**
     * 查询数据库中table_qrCode中的所有qrCode对象,只返回图片文件存在或有图片数据的对象.
     */
    public List<QrCodeItem> queryAll(){
        List<QrCodeItem> list = new ArrayList<>();
        db = helper.getReadableDatabase();
        Cursor cursor = db.query("table_qrCode", null, null, null,null , null, null);
        while (cursor.moveToNext()) {
            int qr_id=cursor.getInt(cursor.getColumnIndex("qr_id"));
            String title = cursor.getString(cursor.getColumnIndex("qr_title"));
            byte[] img=cursor.getBlob(cursor.getColumnIndex("qr_img"));
            String content = cursor.getString(cursor.getColumnIndex("qr_content"));
            String path = cursor.getString(cursor.getColumnIndex("qr_path"));
            // && binds tighter than ||, so a row is kept if its path names an existing file or it
            // has image bytes. A row whose file was removed and that has no blob is left out of
            // the list but stays in the table.
            if (path != null && new File(path).exists() || img != null) {
                QrCodeItem item = new QrCodeItem(qr_id,title,content,path,img);
                list.add(item);
            }
        }
        cursor.close();
        return list;
    }

}
