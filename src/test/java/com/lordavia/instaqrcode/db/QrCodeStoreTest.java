/*
 * Tests the QR history table through QrCodeDao on the app's database helper: rows keep a title, a
 * content, and either a file path or image bytes under sequential ids. The first test shows that
 * the listing leaves out a row whose path names no file on disk, while rows holding bytes are
 * still listed. The second test writes a version 1 database by hand, with no path column, before
 * the helper is first opened. The helper must then keep the old row, report version 2 and store
 * paths for new rows.
 */
package com.lordavia.instaqrcode.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.lordavia.instaqrcode.AppCase;
import com.lordavia.instaqrcode.db.dao.QrCodeDao;
import com.lordavia.instaqrcode.model.QrCodeItem;
import com.lordavia.instaqrcode.util.ImageSaver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The history table: what the DAO lists, finds and deletes, and the upgrade from version 1. */
public class QrCodeStoreTest extends AppCase {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> titles(QrCodeDao dao) {
        List<String> titles = new ArrayList<>();
        for (QrCodeItem item : dao.queryAll()) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void daoListsRowsWithAPictureAndFindsAndDeletesById() {
        QrCodeDao dao = new QrCodeDao(QrCodeDbHelper.getInstance(app));
        // The file must exist on disk for its row to be listed; a blank 8×8 bitmap is enough.
        File file = new File(app.getFilesDir(), "kept.png");
        ImageSaver.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), file.getPath());
        dao.insert(new QrCodeItem("file", "c1", file.getPath(), null));
        int fileId = dao.getLastInsertId();
        // gone.png is never written, so this row is stored but left out of the listing.
        dao.insert(new QrCodeItem("gone", "c2", new File(app.getFilesDir(), "gone.png").getPath(), null));
        dao.insert(new QrCodeItem("bytes", "c3", null, new byte[]{1, 2, 3}));
        int bytesId = dao.getLastInsertId();
        // The unlisted row still took an id, so the ids run fileId, fileId + 1, fileId + 2.
        assertEquals(fileId + 2, bytesId);
        assertEquals(List.of("file", "bytes"), titles(dao));

        QrCodeItem item = dao.queryById(bytesId);
        assertEquals(bytesId, item.getId());
        assertEquals("c3", item.getContent());
        assertNull(item.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, item.getImg());
        assertEquals(file.getPath(), dao.queryById(fileId).getPath());

        dao.deleteById(fileId);
        assertNull(dao.queryById(fileId));
        assertEquals(List.of("bytes"), titles(dao));
    }

    @Test
    public void upgradeFromVersion1AddsThePathAndKeepsTheRows() {
        // The file name must match the helper's database, so that the helper opens this prebuilt
        // file instead of creating a new one.
        File path = app.getDatabasePath("qrCode.db");
        // The databases folder may not exist yet in a fresh test sandbox.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE table_qrCode(qr_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "qr_title TEXT,qr_content TEXT,qr_img BLOB)");
        old.execSQL("INSERT INTO table_qrCode(qr_title,qr_content,qr_img) VALUES(?,?,?)",
                new Object[]{"old", "kept", new byte[]{7}});
        // Version 1 makes the helper find an older schema on its first open and upgrade it.
        old.setVersion(1);
        old.close();

        QrCodeDbHelper helper = QrCodeDbHelper.getInstance(app);
        QrCodeDao dao = new QrCodeDao(helper);
        assertEquals(List.of("old"), titles(dao));
        assertEquals(2, helper.getReadableDatabase().getVersion());
        // A real PNG on disk is needed for the new row to appear in the listing.
        String png = file();
        dao.insert(new QrCodeItem("new", "c", png, null));
        assertEquals(png, dao.queryById(dao.getLastInsertId()).getPath());
        assertEquals(List.of("old", "new"), titles(dao));
    }

    private String file() {
        File file = new File(app.getFilesDir(), "new.png");
        ImageSaver.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), file.getPath());
        return file.getPath();
    }
}
