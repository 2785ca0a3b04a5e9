/*
 * Drives GenerateQrcodeActivity from end to end. It covers importing text, live rendering of typed
 * content as a QR image, moving to the style menu, and applying template, colour, icon and picture
 * styles. It also covers cropping gallery pictures into style slots, saving a PNG and a database
 * row, and filling content from a scanner or a picked image. Each rendered code is checked by
 * decoding the ImageView's bitmap with QrBitmapUtils, so a style passes only if its content still
 * reads back. Gallery picks are answered with PNGs written to the cache dir and served by the
 * Gallery provider, and DecodingMedia makes MediaStore return the real picture.
 */
package com.lordavia.instaqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.lordavia.instaqrcode.db.QrCodeDbHelper;
import com.lordavia.instaqrcode.db.dao.QrCodeDao;
import com.lordavia.instaqrcode.model.QrCodeItem;
import com.lordavia.instaqrcode.ui.activity.GenerateQrcodeActivity;
import com.lordavia.instaqrcode.ui.activity.QrCodeDetailActivity;
import com.lordavia.instaqrcode.util.QrBitmapUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Registers the shadow for every test in this class.
 */
@Config(shadows = GenerateQrcodeTest.DecodingMedia.class)
public class GenerateQrcodeTest extends AppCase {

    /** Robolectric's MediaStore gives a blank bitmap; Android decodes the picked image's stream. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws Exception {
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Serves the PNGs a test wrote to the cache dir as content://qrtest/NAME. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The tests only read files, so these operations return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test, replaced on each open().
     */
    private Activity a;

    @Before
    public void setUp() {
        // Registered before each test under the "qrtest" authority that png() builds its URIs
        // with.
        Robolectric.setupContentProvider(Gallery.class, "qrtest");
    }

    private void open(String importText) throws Exception {
        Intent intent = new Intent(app, GenerateQrcodeActivity.class);
        // The "import" extra prefills the content field.
        if (importText != null) intent.putExtra("import", importText);
        a = launch(intent);
    }

    private EditText field(int id) {
        return a.findViewById(id);
    }

    private Bitmap shown() {
        // This cast relies on the qrcode_img view holding a BitmapDrawable; the same view is a
        // CropImageView.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qrcode_img)).getDrawable()).getBitmap();
    }

    private String decoded() {
        return QrBitmapUtils.decodeBitmap(shown()).getText();
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle() {
        // Advances the looper 50 ms, so short delayed posts from clicks and scrolls run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Types title and content and moves on to the style menu. */
    private void toMenu(String content) {
        field(R.id.qr_title).setText("title");
        field(R.id.qr_content).setText(content);
        click(a, R.id.save_qr_text);
        assertTrue(visible(R.id.menu_layout));
    }

    private void option(int position) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list scrolls and idles first.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps a style option and waits until the code shown changes; it must still decode. */
    private void styleChanges(int position, String content) {
        Bitmap before = shown();
        option(position);
        // Styling runs off the main thread behind a progress bar, so the wait needs a new bitmap
        // object and the bar hidden.
        waitFor(() -> shown() != before && !visible(R.id.progressbar));
        // sameAs compares pixels, so a new bitmap with identical pixels still fails.
        assertFalse(shown().sameAs(before));
        assertEquals(content, decoded());
    }

    private Uri png(String name, Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.parse("content://qrtest/" + name);
    }

    private static Bitmap solid(int color) {
        // A 240 by 320 picture of one colour, so a single pixel shows where it ended up.
        Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Answers the gallery pick the screen started (with the given request code) with the image. */
    private void answerPick(int request, Uri image) {
        // The request code names the slot; these tests use 1 for template, 2 for icon, 3 for
        // picture and 4 for reading a code from an image.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(request, pick.requestCode);
        // Delivered as the pick's onActivityResult, with the image URI as the data.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        idle();
    }

    private void scanMenu(int item) {
        click(a, R.id.scan_or_read_qrcode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Menu item 0 starts the scanner and item 1 reads a code from an image.
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void importPrefillsTypingRendersAndNextNeedsBothFields() throws Exception {
        open("imported text");
        assertEquals("imported text", field(R.id.qr_content).getText().toString());
        // The imported text is already rendered before any typing.
        assertEquals("imported text", decoded());
        field(R.id.qr_content).setText("hello");
        // Typing re-renders the code with no button press.
        assertEquals("hello", decoded());

        // The title is still empty here, so Next shows the empty alert.
        click(a, R.id.save_qr_text);
        assertEquals(a.getString(R.string.is_empty_alert), ShadowToast.getTextOfLatestToast());
        field(R.id.qr_title).setText("t");
        // Content of spaces only counts as empty too.
        field(R.id.qr_content).setText("  ");
        ShadowToast.reset();
        click(a, R.id.save_qr_text);
        assertEquals(a.getString(R.string.is_empty_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.edit_layout));
        assertFalse(visible(R.id.menu_layout));
        toMenu("hello");
        assertFalse(visible(R.id.edit_layout));
        assertTrue(visible(R.id.save_qrcode_img));
    }

    @Test
    public void tooLongContentIsNotEncodedAndThePreviewStays() throws Exception {
        // 3000 'x' characters: the zero chars of a new array, replaced.
        String tooLong = new String(new char[3000]).replace('\0', 'x');
        // The encoder returns null for content this long.
        assertNull(QrBitmapUtils.createQrCode(Color.WHITE, tooLong, true, Color.BLACK));
        open(null);
        // With no content, the preview encodes the hint text.
        assertEquals(a.getString(R.string.hint_content), decoded());
        field(R.id.qr_content).setText(tooLong);
        assertEquals(a.getString(R.string.text_too_long), ShadowToast.getTextOfLatestToast());
        // A failed encode keeps the previous preview.
        assertEquals(a.getString(R.string.hint_content), decoded());
    }

    @Test
    public void eachStyleTabChangesTheCodeAndItStillDecodes() throws Exception {
        open(null);
        toMenu("styled");
        // Position 2 in each tab's list; the trailing comments name the option chosen.
        styleChanges(2, "styled");                       // template_1
        click(a, R.id.rb_color);
        styleChanges(2, "styled");                       // red preset
        click(a, R.id.rb_icon);
        styleChanges(2, "styled");                       // link icon
        click(a, R.id.rb_picture);
        styleChanges(2, "styled");                       // apple decoration
        click(a, R.id.rb_color);
        Bitmap before = shown();
        // Option 9 of the colour tab opens a picker dialog, whose swatch is found by its content
        // description.
        option(9);                                       // colour picker
        ArrayList<View> found = new ArrayList<>();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(found, "#FF3F51B5", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        waitFor(() -> shown() != before && !visible(R.id.progressbar));
        assertFalse(shown().sameAs(before));
        assertEquals("styled", decoded());
    }

    /** Picks a solid-colour image from the gallery slot of a tab, crops it and returns the code. */
    private Bitmap cropInto(int tab, int request, int color) throws Exception {
        // The select frame is shown while a picked picture waits to be cropped.
        CropImageView crop = a.findViewById(R.id.qrcode_img);
        click(a, tab);
        // Option 1 of each tab is its gallery slot.
        option(1);
        assertTrue(visible(R.id.choose_picture));
        // The file is named after the request code, for example "1.png".
        answerPick(request, png(request + ".png", solid(color)));
        assertTrue(crop.isShowSelectFrame());
        Bitmap before = shown();
        // choose_picture confirms the crop and starts the re-render.
        click(a, R.id.choose_picture);
        waitFor(() -> shown() != before && !visible(R.id.progressbar));
        assertFalse(crop.isShowSelectFrame());
        assertEquals("cropped", decoded());
        Bitmap b = shown();
        // the template picture stays the background: the light quiet zone is reddish
        assertTrue(Color.red(b.getPixel(1, 1)) > Color.blue(b.getPixel(1, 1)) + 40);
        return b;
    }

    @Test
    public void galleryImageIsCroppedIntoItsSlot() throws Exception {
        // Granted up front so the gallery flow is not held by the permission request that the save
        // test exercises.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        toMenu("cropped");
        cropInto(R.id.rb_template, 1, 0xFFFF0000);
        click(a, R.id.rb_icon);
        option(1);
        // A green picture is picked for the icon slot, then abandoned with back.
        answerPick(2, png("left.png", solid(0xFF00FF00)));
        a.onBackPressed();  // leaves the crop unused: no later refresh may put it in a slot
        assertFalse(visible(R.id.choose_picture));
        click(a, R.id.rb_color);
        styleChanges(2, "cropped");
        // A centre pixel that is not green shows the abandoned crop never reached the icon slot.
        assertNotEquals(0xFF00FF00, shown().getPixel(shown().getWidth() / 2, shown().getHeight() / 2));
        Bitmap icon = cropInto(R.id.rb_icon, 2, 0xFF00FF00);
        // After a real crop, the icon at the centre is pure green.
        assertEquals(0xFF00FF00, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        Bitmap decor = cropInto(R.id.rb_picture, 3, 0xFF0000FF);
        boolean blueModule = false;  // dark modules drawn from the blue picture
        // Scans the middle row for any pure blue pixel.
        for (int x = 0; x < decor.getWidth(); x++) blueModule |= decor.getPixel(x, decor.getHeight() / 2) == 0xFF0000FF;
        assertTrue(blueModule);
    }

    @Test
    public void saveAsksPermissionThenWritesPngAndRowAndOpensDetail() throws Exception {
        open(null);
        toMenu("saved");
        click(a, R.id.save_qrcode_img);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Consumes the intent the permission request started, so the next started activity is the
        // detail screen.
        started(a);  // the permission request itself
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Simulates the user granting the permission.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent[] next = new Intent[1];
        // Saving finishes off the main thread; the one-element array lets the lambda keep the
        // intent it found.
        waitFor(() -> (next[0] = started(a)) != null);
        assertEquals(QrCodeDetailActivity.class.getName(), next[0].getComponent().getClassName());
        // The "qrCodeId" extra is the saved row's id; -1 if it were missing.
        QrCodeItem row = new QrCodeDao(QrCodeDbHelper.getInstance(app)).queryById(next[0].getIntExtra("qrCodeId", -1));
        assertEquals("title", row.getTitle());
        assertEquals("saved", row.getContent());
        File png = new File(row.getPath());
        // The PNG is written into a directory named "Pictures".
        assertEquals("Pictures", png.getParentFile().getName());
        assertEquals("saved", QrBitmapUtils.decodeBitmap(android.graphics.BitmapFactory.decodeFile(png.getPath())).getText());
        // The generator finishes after opening the detail screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void readFromImageFillsContentOrShowsNoCodeToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        scanMenu(1);
        // A PNG of a code encoding "from image", picked through request 4.
        answerPick(4, png("code.png", QrBitmapUtils.createQrCode(Color.WHITE, "from image", true, Color.BLACK)));
        waitFor(() -> field(R.id.qr_content).getText().toString().equals("from image"));
        assertEquals("from image", decoded());
        assertTrue(visible(R.id.edit_layout));

        scanMenu(1);
        // A grey picture has no code, so a toast appears and the content keeps its earlier text.
        answerPick(4, png("plain.png", solid(Color.GRAY)));
        waitFor(() -> a.getString(R.string.cannot_detect_qr).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("from image", field(R.id.qr_content).getText().toString());
    }

    @Test
    public void scannerResultFillsContent() throws Exception {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an app for the zxing SCAN intent so that IntentIntegrator finds one to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        open(null);
        scanMenu(0);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras the scanner returns its text in.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "scanned text").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
        assertEquals("scanned text", field(R.id.qr_content).getText().toString());
        assertEquals("scanned text", decoded());
    }
}
