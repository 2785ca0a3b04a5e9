/*
 * Drives the app's screens under Robolectric through their views, clicks, touches and dialogs, and
 * checks the intents they start, the database rows, the clipboard and the toasts. Each test starts
 * with a local HTTP server behind the ad base property and an empty FileProvider root cache, and
 * shares the database through a DAO on the app's helper. Codes are stored in one of two ways: as a
 * PNG file plus a row holding its path, or as PNG bytes inside the row. Images are decoded back
 * with the app's own QR utility, so each check is a round trip from content to picture and back to
 * content.
 */
package com.lordavia.instaqrcode;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavia.ad.adtuia.AdWebActivity;
import com.lordavia.instaqrcode.db.QrCodeDbHelper;
import com.lordavia.instaqrcode.db.dao.QrCodeDao;
import com.lordavia.instaqrcode.model.QrCodeItem;
import com.lordavia.instaqrcode.ui.activity.GenerateQrcodeActivity;
import com.lordavia.instaqrcode.ui.activity.MainActivity;
import com.lordavia.instaqrcode.ui.activity.QRCodeResultActivity;
import com.lordavia.instaqrcode.ui.activity.QrCodeDetailActivity;
import com.lordavia.instaqrcode.ui.activity.QrCodeListActivity;
import com.lordavia.instaqrcode.ui.activity.SettingActivity;
import com.lordavia.instaqrcode.ui.dialog.ConfirmDialog;
import com.lordavia.instaqrcode.util.ImageSaver;
import com.lordavia.instaqrcode.util.QrBitmapUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

/** The main screen, history list, detail, result and settings screens, driven through their views. */
public class ScreensTest extends AppCase {
    /**
     * Local server that answers every ad request; it lives from setUp to tearDown.
     */
    private HttpServer tuia;
    private Application app;
    private QrCodeDao dao;

    @Before
    public void setUp() throws Exception {
        // The tuia float ads of list and detail fetch their image here (404: no ad).
        tuia = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 makes HttpServer send the 404 with no body, and close ends the exchange
        // so the client is not left waiting.
        tuia.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        tuia.start();
        // Port 0 in create lets the system pick a free port, so the base URL can only be built
        // after binding, from getAddress().
        System.setProperty("ad.tuia.base", "http://127.0.0.1:" + tuia.getAddress().getPort() + "/");
        // FileProvider caches its roots statically; each test has another external cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection has to open it before get(null) reads
        // the static map.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Rows inserted through this DAO must be the ones the list and detail screens read,
        // because those tests launch screens by the ids returned here.
        dao = new QrCodeDao(QrCodeDbHelper.getInstance(app));
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this server's URL from reaching later test classes once the
        // server is stopped.
        System.clearProperty("ad.tuia.base");
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        tuia.stop(0);
    }

    private static Bitmap qr(String content) {
        // Contents made here are checked later with QrBitmapUtils.decodeBitmap, so they must read
        // back unchanged.
        return QrBitmapUtils.createQrCode(Color.WHITE, content, true, Color.BLACK);
    }

    /** Saves a code as the create screen does: a PNG file and a row; returns the row id. */
    private int save(String title, String content) {
        // The title becomes the file name, so titles passed to save must be valid file names.
        File file = new File(app.getExternalFilesDir("Pictures"), title + ".png");
        ImageSaver.saveBitmap(qr(content), file.getPath());
        dao.insert(new QrCodeItem(title, content, file.getPath(), null));
        // The id of the row just inserted, which tests pass as the qrCodeId extra or to queryById.
        return dao.getLastInsertId();
    }

    /**
     * Stores the picture as PNG bytes with a null path, the second form a row can take. The
     * quality of 100 has no effect on PNG, which is lossless.
     */
    private int saveBytes(String title, String content, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        dao.insert(new QrCodeItem(title, content, null, out.toByteArray()));
        return dao.getLastInsertId();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String target(Intent intent) {
        // getComponent is null for implicit intents such as ACTION_SEND, so use this only on
        // explicit intents.
        return intent.getComponent().getClassName();
    }

    private static void answer(boolean ok) {
        // Takes the most recently shown dialog, which must be a ConfirmDialog opened by the step
        // just before.
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ok ? R.id.dialog_positive : R.id.dialog_negative).performClick();
        // Runs the work the button click posted, so the dismissal and any row deletion are done
        // before the caller's asserts.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time and meta state is 0; the event is dispatched
        // synchronously, so it can be recycled right after.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static float rowY(ListView list, int row) {
        // getChildAt indexes visible children only, so row numbers match adapter positions only
        // while the list starts at its first row.
        View child = list.getChildAt(row);
        return (child.getTop() + child.getBottom()) / 2f;
    }

    /** Swipes a row left and taps its delete button. */
    private static void swipeDelete(ListView list, int row) {
        float w = list.getWidth(), y = rowY(list, row);
        // A left drag from 90 % to 10 % of the width in two moves, then release, opens the row's
        // swipe menu.
        touch(list, MotionEvent.ACTION_DOWN, 0.9f * w, y);
        touch(list, MotionEvent.ACTION_MOVE, 0.5f * w, y);
        touch(list, MotionEvent.ACTION_MOVE, 0.1f * w, y);
        touch(list, MotionEvent.ACTION_UP, 0.1f * w, y);
        // Taps the centre of a 66 dp button flush with the right edge; for example, a width of 480
        // px at density 1 gives x = 480 - 33 = 447.
        float x = w - ImageSaver.dpToPx(list.getContext(), 66) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // Lets the menu click run and its confirm dialog appear before answer() looks for it.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void mainScreenOpensItsScreensAndBackShowsTheExitDialog() throws Exception {
        // The cast is needed to reach getSupportFragmentManager.
        AppCompatActivity main = (AppCompatActivity) launch(new Intent(app, MainActivity.class));
        // Launching the main screen alone must start nothing.
        assertNull(started(main));
        int[] buttons = {R.id.btn_create, R.id.btn_history, R.id.btn_setting};
        Class<?>[] screens = {GenerateQrcodeActivity.class, QrCodeListActivity.class, SettingActivity.class};
        // Buttons and screens are paired by index; each click must start exactly the paired class.
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(screens[i].getName(), target(started(main)));
        }
        main.onBackPressed();
        // Fragment commits are posted, so the looper has to run before the dialog fragment can be
        // found by its tag.
        shadowOf(getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        assertTrue(exit.getDialog().isShowing());
        assertNotNull(exit.getArguments().getString("adUnitId"));
    }

    @Test
    public void splashAdUrlOpensTheLandingPage() throws Exception {
        // The extra is passed on unchanged as the landing page's url.
        Activity main = launch(new Intent(app, MainActivity.class).putExtra("splashAdUrl", "http://127.0.0.1:9/ad"));
        Intent page = started(main);
        assertEquals(AdWebActivity.class.getName(), target(page));
        assertEquals("http://127.0.0.1:9/ad", page.getStringExtra("url"));
    }

    @Test
    public void historyListsCodesSwipeDeletesAfterOkAndTapOpensDetail() throws Exception {
        int first = save("first", "one");
        // One row with a file and one with bytes, so both ways of loading a thumbnail are checked.
        int second = saveBytes("second", "two", qr("two"));
        Activity list = launch(new Intent(app, QrCodeListActivity.class));
        ListView view = list.findViewById(R.id.qrcode_listView);
        // Both rows are laid out, in insertion order.
        assertEquals(2, view.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = view.getChildAt(i);
            assertEquals(i == 0 ? "first" : "second", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
            assertEquals(i == 0 ? "one" : "two", ((TextView) row.findViewById(R.id.item_content)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.item_img)).getDrawable());
        }
        swipeDelete(view, 1);
        // Cancelling leaves both the table and the adapter at two rows.
        answer(false);
        assertEquals(2, dao.queryAll().size());
        assertEquals(2, view.getCount());
        swipeDelete(view, 1);
        answer(true);
        assertNull(dao.queryById(second));
        assertEquals(1, view.getCount());
        // Lets delayed work left over from the deletion run before the remaining row's position is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        float y = rowY(view, 0);
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, y);
        // ListView turns a tap into a click through posted, delayed runnables, so the clock must
        // move forward before the detail intent is recorded.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent detail = started(list);
        assertEquals(QrCodeDetailActivity.class.getName(), target(detail));
        // The row left after the deletion is the file-backed one, so its id must arrive as the
        // qrCodeId extra.
        assertEquals(first, detail.getIntExtra("qrCodeId", -1));
    }

    private Activity detail(int id) throws Exception {
        return launch(new Intent(app, QrCodeDetailActivity.class).putExtra("qrCodeId", id));
    }

    /** The share intent carries the FileProvider URI of the cached PNG, which holds the code. */
    private static void assertShared(Activity d, String content) {
        Intent send = started(d);
        // Checks, in order, that the intent is a send, that its stream is a content URI of the
        // app's FileProvider, and that the PNG cached under external cache Pictures decodes to the
        // expected content.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lordavia.mi.instaqrcode.fileprovider", uri.getAuthority());
        File file = new File(new File(d.getExternalCacheDir(), "Pictures"), "qrImage.png");
        assertTrue(uri.getPath().endsWith("/qrImage.png"));
        assertEquals(content, QrBitmapUtils.decodeBitmap(BitmapFactory.decodeFile(file.getPath())).getText());
    }

    @Test
    public void detailShowsTheCodeCopiesAndShares() throws Exception {
        // The permission is granted up front, so share sends at once instead of asking; the next
        // test covers asking.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity d = detail(save("mine", "hello detail"));
        assertEquals("mine", text(d, R.id.qrCode_title));
        assertEquals("hello detail", text(d, R.id.qrcode_content));
        // The detail image must be a BitmapDrawable, and decoding it proves the shown picture
        // holds the content.
        Bitmap shown = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.qrcode_img)).getDrawable()).getBitmap();
        assertEquals("hello detail", QrBitmapUtils.decodeBitmap(shown).getText());
        click(d, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello detail", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying both fills the clipboard and shows the qr_copied toast.
        assertEquals(d.getString(R.string.qr_copied), ShadowToast.getTextOfLatestToast());
        click(d, R.id.share);
        assertShared(d, "hello detail");
    }

    @Test
    public void shareAsksForStorageAndSharesOnceGranted() throws Exception {
        Activity d = detail(save("ask", "ask first"));
        click(d, R.id.share);
        // Without the storage permission, share starts the system permission request, which is
        // recorded as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(d).getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(d).getLastRequestedPermission();
        // The screen asks with request code 5, and the results below must carry the same code.
        assertEquals(5, request.requestCode);
        d.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts nothing.
        assertNull(started(d));
        // The grant is recorded first, so the app's permission state agrees with the GRANTED
        // result passed next.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        d.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertShared(d, "ask first");
    }

    @Test
    public void detailDeletesOnlyAfterOkThenOpensTheList() throws Exception {
        int id = save("gone", "bye");
        Activity d = detail(id);
        click(d, R.id.delete);
        // Cancelling keeps the row, starts nothing and leaves the screen open.
        answer(false);
        assertNotNull(dao.queryById(id));
        assertNull(started(d));
        assertFalse(d.isFinishing());
        click(d, R.id.delete);
        // Only OK deletes the row; the screen then opens the list and finishes itself.
        answer(true);
        assertNull(dao.queryById(id));
        assertEquals(QrCodeListActivity.class.getName(), target(started(d)));
        assertTrue(d.isFinishing());
    }

    @Test
    public void readDecodesTheImageIntoTheResultScreen() throws Exception {
        Activity d = detail(save("read", "read me back"));
        click(d, R.id.read_qrcode);
        // Decoding finishes some time after the click, so the test polls until an intent is
        // recorded instead of asserting at once.
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent result = started(d);
        assertEquals(QRCodeResultActivity.class.getName(), target(result));
        assertEquals("read me back", result.getStringExtra("TEXT"));
    }

    @Test
    public void readOfAnImageWithoutCodeOnlyToasts() throws Exception {
        // A plain white 100×100 picture holds no code, so reading must end in the cannot_detect_qr
        // toast and start no activity.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Activity d = detail(saveBytes("blank", "none", blank));
        click(d, R.id.read_qrcode);
        waitFor(() -> d.getString(R.string.cannot_detect_qr).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started(d));
    }

    @Test
    public void resultScreenShowsTextAndHandsItToCreate() throws Exception {
        Activity r = launch(new Intent(app, QRCodeResultActivity.class).putExtra("TEXT", "from scan"));
        assertEquals("from scan", text(r, R.id.result_text));
        click(r, R.id.create_qrcode);
        Intent create = started(r);
        assertEquals(GenerateQrcodeActivity.class.getName(), target(create));
        // The scanned text reaches the create screen in the import extra.
        assertEquals("from scan", create.getStringExtra("import"));
    }

    /** Taps more apps, rate and download pro; checks each started store intent. */
    private void assertStoreLinks(String prefix, String pkg) throws Exception {
        Activity s = launch(new Intent(app, SettingActivity.class));
        int[] links = {R.id.tv_more_apps, R.id.tv_rate, R.id.tv_down_pro};
        String[] targets = {"M.T Player", app.getPackageName(), "com.lordavia.pro.instaqrcode"};
        // The rate flag must start false, and it reads true once the three taps are done.
        assertFalse(app.getSharedPreferences("rate", 0).getBoolean("is_commented", false));
        for (int i = 0; i < links.length; i++) {
            click(s, links[i]);
            Intent store = started(s);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(prefix + targets[i], store.getDataString());
            // pkg is null when the intent must not be pinned to any package.
            assertEquals(pkg, store.getPackage());
        }
        assertTrue(app.getSharedPreferences("rate", 0).getBoolean("is_commented", false));
    }

    @Test
    public void settingsLinksOpenTheTencentWebStoreWithoutItsApp() throws Exception {
        assertStoreLinks("http://sj.qq.com/myapp/detail.htm?apkName=", null);
    }

    @Test
    public void settingsLinksOpenTheTencentStoreAppWhenInstalled() throws Exception {
        ComponentName store = new ComponentName("com.tencent.android.qqdownloader", "com.tencent.Store");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers an activity of the store package that accepts VIEW and DEFAULT intents with
        // the market scheme, so a market intent resolves to it and the screen pins its links to
        // that package.
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
        assertStoreLinks("market://details?id=", "com.tencent.android.qqdownloader");
    }
}
