/*
 * Builds and styles a QR code from user text, then saves it as an image and a database row. The
 * content box regenerates a plain preview on each edit, and it can also be filled by a camera scan
 * or by decoding a picked image. After the text step, four radio tabs swap the drawables in one
 * shared option list. Each selection sets shared style fields (mode, colors, background, pattern
 * and decor bitmaps) and calls refreshQrCode, which renders into qrBitmap. Gallery picks pass
 * through a crop step in which pendingRequest records which bitmap slot the crop fills, and saving
 * runs on a worker thread before opening the detail screen.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.google.zxing.Result;
import com.lordavia.ad.base.AdBannerView;
import com.lordavia.instaqrcode.R;
import com.lordavia.instaqrcode.model.QrCodeItem;
import com.lordavia.instaqrcode.db.QrCodeDbHelper;
import com.lordavia.instaqrcode.db.dao.QrCodeDao;
import com.lordavia.instaqrcode.util.ImageSaver;
import com.lordavia.instaqrcode.util.QrBitmapUtils;
import com.lordavia.instaqrcode.prefs.PrefConstants;
import com.lordavia.instaqrcode.ui.DividerDecoration;
import com.lordavia.instaqrcode.ui.adapter.ImageRecyclerAdapter;
import com.lordavia.instaqrcode.ui.dialog.ConfirmDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Serves as its own text watcher for the content box and as the checked-change listener for the
 * four menu radios.
 */
public class GenerateQrcodeActivity extends BaseActivity implements TextWatcher, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "EditActivity";
    private AdBannerView adBannerView;
    private TextView saveTextView;
    private TextView saveImageView;
    private TextView choosePictureView;
    private EditText titleEdit, contentEdit;
    private CropImageView qrCodeImage;
    /**
     * Holds the pick request whose crop is awaited, or -1 when no gallery pick is in progress;
     * refreshQrCode reads it to decide which bitmap the crop replaces.
     */
    private int pendingRequest = -1;
    private View editLayout;
    private View controlLayout;
    private Bitmap qrBitmap;
    private RadioGroup menuGroup;
    private RadioButton templateRadio, colorRadio, iconRadio, pictureRadio;
    private ImageView scanView;
    private RecyclerView optionList;
    private ImageRecyclerAdapter optionAdapter;
    private List<Integer> resIds;
    private QrCodeDao qrCodeStore;
    private String title;
    private String content;
    private View menuLayout;
    /**
     * Selects the renderer: MODE_NORMAL draws on the calling thread, while MODE_PATTERN and
     * MODE_DECOR render in a background task.
     */
    private int mode = MODE_NORMAL;
    private int selectedIndex = 0;
    private ImageView helpView;
    private ProgressBar progressBar;
    private View shadeView;
    private int currentColor = 0xFF000000;  //二维码显示的颜色
    private int backgroundColor = 0xFFFFFFFF; //二维码背景色
    private int patternColor = 0xFF000000;  //二维码的花纹色
    /**
     * A null value means the code is drawn on the solid backgroundColor instead of an image.
     */
    private Bitmap backgroundBitmap;
    private Bitmap patternBitmap;
    /**
     * The picked gallery photo after scaling and rotation; it is the source image for every crop.
     */
    private Bitmap rotatedPhoto;
    private Bitmap decorBitmap;
    private CropImageView.CropState cropState;
    private SharedPreferences prefs;
    /**
     * The most recent crop of rotatedPhoto, taken when a non-normal refresh starts.
     */
    private Bitmap croppedBitmap;

    /**
     * Index 0 means no template and index 1 opens the gallery, and the last entry opens a color
     * picker; entries 2 to 11 line up with templateResIds and commonColors shifted by two.
     */
    private static int[] iconResIds = new int[]{ //模板图标id
            R.drawable.icon_no, R.drawable.picture, R.drawable.template_icon_1, R.drawable.template_icon_2,
            R.drawable.template_icon_3, R.drawable.template_icon_4,
            R.drawable.template_icon_5, R.drawable.template_icon_6,
            R.drawable.template_icon_7,
            R.drawable.template_icon_8,
            R.drawable.template_icon_9,
            R.drawable.template_icon_10,
            R.drawable.choose_color
    };

    private static int[] templateResIds = new int[]{
            R.drawable.template_1, R.drawable.template_2, R.drawable.template_3,
            R.drawable.template_4, R.drawable.template_5, R.drawable.template_6,
            R.drawable.template_7, R.drawable.template_8, R.drawable.template_9,
            R.drawable.template_10, R.drawable.choose_color
    };

    private static int[] colorBgResIds = new int[]{
            R.drawable.color_black_bg, R.drawable.color_blue_bg, R.drawable.color_red_bg, R.drawable.color_orange_bg,
            R.drawable.color_green_bg, R.drawable.color_pink_bg, R.drawable.color_purple_bg,
            R.drawable.color_yellow_bg, R.drawable.color_brown_bg, R.drawable.choose_color
    };

    /**
     * Unlike the other lists this one has no color-picker slot, so every position from 2 up is a
     * drawable to decode.
     */
    private static int[] symbolResIds = new int[]{ //终极符号id
            R.drawable.icon_no, R.drawable.picture, R.drawable.link, R.drawable.message,
            R.drawable.address, R.drawable.facebook, R.drawable.twitter
    };
    /**
     * The second-to-last entry selects decor mode without an image, and entries 2 to 6 line up
     * with lightColors shifted by two.
     */
    private static int[] pictureResIds = new int[]{ //花纹id
            R.drawable.icon_no, R.drawable.picture, R.drawable.img_apple, R.drawable.img_butterfly,
            R.drawable.img_deer, R.drawable.img_leaf, R.drawable.img_flower, R.drawable.blackwhite, R.drawable.choose_color
    };

    private static final int MODE_NORMAL = 1;
    private static final int MODE_PATTERN = 2;
    private static final int MODE_DECOR = 3;
    /**
     * These codes are used both as activity-result codes and as permission request codes, so a
     * granted permission can resume the matching action.
     */
    private static final int REQUEST_PICK_TEMPLATE = 1;
    private static final int REQUEST_PICK_ICON = 2;
    private static final int REQUEST_PICK_PICTURE = 3;
    private static final int REQUEST_PICK_QRCODE = 4;
    private static final int REQUEST_STORAGE_PERMISSION = 5;
    /**
     * Foreground colors paired with templateResIds by index, so each built-in template gets its
     * own code color.
     */
    private int[] commonColors = new int[]{
            0xFF000000, 0xFF795548, 0xFFF34336, 0xFF01579B, 0xFF50758F, 0xFFF66D7E,
            0xFFC91B5F, 0xFF607D8B, 0xFFFF694E, 0xFFF34336,
    };
    private int[] lightColors = new int[]{
            0xFFD60303, 0xFF1AA672, 0xFF811A02, 0xFF004D40, 0xFF01579B
    };

    /**
     * Created on the UI thread, so handleMessage runs there and may touch views; the save thread
     * posts what == 0 after it finishes writing.
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                progressBar.setVisibility(View.GONE);
                shadeView.setVisibility(View.GONE);
                Toast.makeText(GenerateQrcodeActivity.this, getString(R.string.save_successful), Toast.LENGTH_LONG).show();
                Intent toDetailPage = new Intent(GenerateQrcodeActivity.this, QrCodeDetailActivity.class);
                // The message is sent only after insert returns, so the detail screen opens on the
                // row that was just written.
                toDetailPage.putExtra("qrCodeId", qrCodeStore.getLastInsertId());
                startActivity(toDetailPage);
                finish();
            }
        }
    };

    /**
     * Decodes a picked image on a background thread and, on success, puts the decoded text into
     * the content box.
     */
    private void decodeQrCode(final Bitmap bitmap, final int requestCode) {
        Log.d(TAG, "startDecode");
        AsyncTask processBitmapTask = new AsyncTask() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            protected Result decodeInBackground(Void... voids) {
                return QrBitmapUtils.decodeBitmap(bitmap);
            }

            protected void onDecoded(Result result) {
                super.onPostExecute(result);
                // Blank decoded text is treated the same as no result.
                if (result != null && !result.getText().trim().isEmpty()) {
                    content = result.getText().trim();
                    // setText fires onTextChanged, which regenerates the preview from the new
                    // text.
                    contentEdit.setText(content);
                    contentEdit.setSelection(content.length());
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.cannot_detect_qr), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return decodeInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onDecoded((Result) o);
            }

        };

        // The thread pool lets decoding run alongside, rather than queue behind, style renders
        // that use the serial executor.
        processBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Nothing is hidden when no view has focus.
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * This always draws on a white background with a border, using
     * currentColor. A null bitmap is taken to mean the content does not fit in a QR code. In that
     * case the previous qrBitmap stays on screen.
     */
    private void generateQrCode(String content) {
        Bitmap bitmap = QrBitmapUtils.createQrCode(Color.WHITE, content, true, currentColor);
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.text_too_long), Toast.LENGTH_LONG).show();
        } else {
            qrBitmap = bitmap;
            qrCodeImage.setImageBitmap(qrBitmap);
        }
    }

    /**
     * Renders qrBitmap from the current style fields; isShowBorder and color are passed through to
     * QrBitmapUtils. In normal mode it draws on the calling thread, on an image background when
     * backgroundBitmap is set and on backgroundColor otherwise. Other modes show the progress bar,
     * plus the shade in decor mode, and render on the serial executor.
     */
    private void refreshQrCode(final boolean isShowBorder, final int color) {
        if (mode == MODE_NORMAL) {
            if (backgroundBitmap == null) {
                qrBitmap = QrBitmapUtils.createQrCode(backgroundColor, content, isShowBorder, color);
            } else {
                qrBitmap = QrBitmapUtils.createQrCodeWithBackground(backgroundBitmap, content, isShowBorder, color);
            }
            qrCodeImage.setImageBitmap(qrBitmap);
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (mode == MODE_DECOR) {
                        shadeView.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.VISIBLE);

                    if (rotatedPhoto != null) {
                        // onPreExecute runs synchronously inside executeOnExecutor on the calling
                        // thread, so the crop frame is read before the choose_picture handler
                        // clears pendingRequest.
                        croppedBitmap = qrCodeImage.getCroppedImage(rotatedPhoto);
                    }

                    // 按待处理的选图请求保存裁剪结果
                    if (mode != MODE_NORMAL) {
                        // Each return skips only the backgroundBitmap assignment below, and the
                        // task still renders. A template crop falls through and becomes the
                        // background, while an icon or picture crop fills its own slot. With no
                        // pending pick (-1) no slot is changed.
                        switch (pendingRequest) {
                            case REQUEST_PICK_TEMPLATE:
                                break;
                            case REQUEST_PICK_ICON:
                                patternBitmap = croppedBitmap;
                                return;
                            case REQUEST_PICK_PICTURE:
                                decorBitmap = croppedBitmap;
                                return;
                            default:
                                return;
                        }
                    }
                    backgroundBitmap = croppedBitmap;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // This runs on a pool thread and writes qrBitmap. onRendered reads it on the
                    // UI thread after this returns. Refreshes run one at a time in the order they
                    // start, so the latest one's result is the one left shown and saved.
                    switch (mode) {
                        case MODE_PATTERN:
                            qrBitmap = QrBitmapUtils.createQrCodeWithIcon(backgroundBitmap, backgroundColor, patternBitmap, content, isShowBorder, color);
                            break;
                        case MODE_DECOR:
                            qrBitmap = QrBitmapUtils.createQrCodeWithPicture(content, decorBitmap, patternColor, backgroundBitmap, backgroundColor, isShowBorder, color);
                            break;
                        case MODE_NORMAL:
                        default:
                            qrBitmap = QrBitmapUtils.createQrCode(backgroundColor, content, isShowBorder, color);
                            break;
                    }
                    return null;
                }

                protected void onRendered(Void voids) {
                    super.onPostExecute(voids);
                    // The select frame is hidden because the view now shows the rendered code
                    // rather than the photo being cropped.
                    qrCodeImage.setShowSelectFrame(false);
                    qrCodeImage.setImageBitmap(qrBitmap);
                    shadeView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    onRendered(aVoid);
                }

            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * 二维码模板被选中
     *
     * @param position 选中的模板索引
     */
    private void onTemplateSelected(int position) {
        if (position == 0) {  //  默认为无模板，即颜色背景
            backgroundBitmap = null;
            backgroundColor = 0xFFFFFFFF;
        } else if (position == 1) { // 从相册选择
            requestPickImage(REQUEST_PICK_TEMPLATE);
            return;
        } else if (position == resIds.size() - 1) {  // 选择颜色
            final ColorPicker colorPicker = new ColorPicker(GenerateQrcodeActivity.this);
            colorPicker.setColors(R.array.more_colors);
            colorPicker.setDefaultColor(backgroundColor);
            colorPicker.setColumns(5);
            colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                        @Override
                        public void onChooseColor(int position, int color) {
                            backgroundColor = color;
                            backgroundBitmap = null;
                            refreshQrCode(true, currentColor);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }).setRoundButtons(true).show();

            return;
        } else {  // 使用图片
            // Built-in templates sit at positions 2 to 11; for example, position 4 loads
            // templateResIds[2] and sets currentColor to commonColors[2].
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), templateResIds[position - 2]);
            applyCommonColor(position - 2);
        }
        // Template changes always render with a border.
        refreshQrCode(true, currentColor);
    }

    private void applyCommonColor(int position) {
        currentColor = commonColors[position];
    }

    private void bindViews() {
        titleEdit = (EditText) findViewById(R.id.qr_title);
        contentEdit = (EditText) findViewById(R.id.qr_content);
        saveTextView = (TextView) findViewById(R.id.save_qr_text);
        choosePictureView = (TextView) findViewById(R.id.choose_picture);
        saveImageView = (TextView) findViewById(R.id.save_qrcode_img);
        qrCodeImage = (CropImageView) findViewById(R.id.qrcode_img);
        editLayout = findViewById(R.id.edit_layout);
        menuLayout = findViewById(R.id.menu_layout);
        controlLayout = findViewById(R.id.control_layout);
        menuGroup = (RadioGroup) findViewById(R.id.menu_rg);
        templateRadio = (RadioButton) findViewById(R.id.rb_template);
        colorRadio = (RadioButton) findViewById(R.id.rb_color);
        iconRadio = (RadioButton) findViewById(R.id.rb_icon);
        pictureRadio = (RadioButton) findViewById(R.id.rb_picture);
        optionList = (RecyclerView) findViewById(R.id.recyclerView);
        scanView = (ImageView) findViewById(R.id.scan_or_read_qrcode);
        helpView = (ImageView) findViewById(R.id.help_message);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        shadeView = findViewById(R.id.bg_white_shade);
        shadeView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void onColorSelected(int position) {
        // The default color is the only color choice rendered without a border.
        if (position == 0) {  // 默认颜色为黑色
            currentColor = 0xFF000000;
            refreshQrCode(false, currentColor);
            return;
        } else if (position == resIds.size() - 1) {  // 选择颜色
            final ColorPicker colorPicker = new ColorPicker(GenerateQrcodeActivity.this);
            colorPicker.setColors(R.array.more_colors);
            colorPicker.setDefaultColor(currentColor);
            colorPicker.setColumns(5);
            colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                        @Override
                        public void onChooseColor(int position, int color) {
                            currentColor = color;
                            refreshQrCode(true, currentColor);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }).setRoundButtons(true).show();

            return;
        } else {  //  使用预置颜色
            // The list position is used directly as the index into R.array.common_colors, so
            // positions 1 to 8 are read there, and a missing entry yields 0.
            TypedArray colorResArray = getResources().obtainTypedArray(R.array.common_colors);
            currentColor = colorResArray.getColor(position, 0);
            colorResArray.recycle();
        }
        refreshQrCode(true, currentColor);

    }

    private void initData() {
        prefs = getSharedPreferences(PrefConstants.defaultPrefsName, Context.MODE_PRIVATE);
        qrCodeImage.setFixedAspectRatio(true);
        // Checking the first radio happens before setListeners attaches the listener, so
        // onCheckedChanged does not run; resIds is seeded by hand with the template list to match.
        RadioButton rb = (RadioButton) menuGroup.getChildAt(0);
        rb.setChecked(true);
        resIds = new ArrayList<>();
        for (int i : iconResIds) {
            resIds.add(i);
        }
        optionAdapter = new ImageRecyclerAdapter(this, resIds);
        optionList.setAdapter(optionAdapter);
        optionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        optionList.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.HORIZONTAL));
        qrCodeStore = new QrCodeDao(QrCodeDbHelper.getInstance(this));

        // The "import" extra prefills the content box; without it the content field stays null
        // until the text step is saved.
        content = getIntent().getStringExtra("import");

        // When nothing is imported, the hint text is encoded so the preview is not empty; the
        // setText above also runs before the text watcher is attached.
        String defaultQr = contentEdit.getHint().toString();
        if (content != null) {
            contentEdit.setText(content);
            defaultQr = content;
        }
        generateQrCode(defaultQr);
    }

    /**
     * Positions 2 and up decode the drawable at that position in the icon list; mode is set before
     * a gallery pick so that the later refresh routes the crop into patternBitmap.
     */
    private void onPatternSelected(int position) {
        if (position == 0) {  //  默认为无图标，即以纯色背景为模式
            setMode(MODE_NORMAL);
            patternBitmap = null;
        } else if (position == 1) {// 从相册选择
            setMode(MODE_PATTERN);
            requestPickImage(REQUEST_PICK_ICON);
            return;
        } else {
            setMode(MODE_PATTERN);
            patternBitmap = BitmapFactory.decodeResource(getResources(), resIds.get(position));
        }
        refreshQrCode(true, currentColor);
    }

    private void setListeners() {
        contentEdit.addTextChangedListener(this);
        templateRadio.setOnCheckedChangeListener(this);
        colorRadio.setOnCheckedChangeListener(this);
        iconRadio.setOnCheckedChangeListener(this);
        pictureRadio.setOnCheckedChangeListener(this);

        optionAdapter.setOnItemClickListener(new ImageRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions are read against whichever list is loaded, so the handler dispatches
                // on the checked tab.
                if (colorRadio.isChecked()) {
                    onColorSelected(position);
                } else if (iconRadio.isChecked()) {
                    onPatternSelected(position);
                } else if (templateRadio.isChecked()) {
                    onTemplateSelected(position);
                } else if (pictureRadio.isChecked()) {
                    onDecorSelected(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press only shows the position in a toast.
                Toast.makeText(GenerateQrcodeActivity.this, "LongClick" + position, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The decor tab mirrors the icon tab, but each choice switches to decor mode, and built-in
     * pictures also set a paired code color.
     */
    private void onDecorSelected(final int position) {
        if (position == 0) {  //  默认为无装饰，即以纯色背景为模式
            setMode(MODE_NORMAL);
            decorBitmap = null;
        } else if (position == 1) {// 从相册选择
            setMode(MODE_DECOR);
            requestPickImage(REQUEST_PICK_PICTURE);
            return;
        } else if (position == resIds.size() - 2) {
            setMode(MODE_DECOR);
            refreshQrCode(false, 0xFF000000);
            return;
        } else if (position == resIds.size() - 1) {  // 选择颜色
            setMode(MODE_DECOR);
            final ColorPicker colorPicker = new ColorPicker(GenerateQrcodeActivity.this);
            colorPicker.setColors(R.array.light_colors);
            colorPicker.setDefaultColor(patternColor);
            colorPicker.setColumns(5);
            colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                        @Override
                        public void onChooseColor(int position, int color) {
                            patternColor = color;
                            decorBitmap = null;
                            refreshQrCode(true, currentColor);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }).setRoundButtons(true).show();

            return;
        } else {
            setMode(MODE_DECOR);
            decorBitmap = BitmapFactory.decodeResource(getResources(), resIds.get(position));
            // Pictures sit at positions 2 to 6; for example, position 3 decodes pictureResIds[3]
            // and sets currentColor to lightColors[1].
            currentColor = lightColors[position - 2];
        }
        refreshQrCode(true, currentColor);
    }

    /**
     * Shows the busy overlay, then writes qrBitmap to a timestamped PNG and inserts a row on a
     * worker thread, and hands back to saveHandler when done.
     */
    private void saveQrCode() {
        shadeView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Removing every non-word character leaves 14 digits, so the file is named QRCode_
        // followed by those digits and .png.
        timeStamp = timeStamp.replaceAll("\\W+", "");
        final File outFile = new File(dir, "QRCode_" + timeStamp + ".png");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the UI thread and reads qrBitmap, title and content as they are
                // when the thread reaches them.
                ImageSaver.saveBitmap(qrBitmap, outFile.getPath());
                QrCodeItem qrCodeItem = new QrCodeItem(title, content, outFile.getPath(), null);
                qrCodeStore.insert(qrCodeItem);
                Uri contentUri = Uri.fromFile(outFile);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                // The media scan broadcast lets the gallery list the new file.
                sendBroadcast(mediaScanIntent);
                Message message = new Message();
                message.what = 0;
                saveHandler.sendMessage(message);
            }
        });
        t.start();
    }

    private void requestPickImage(int request) {
        // The request is recorded before the permission check so it is still set if the picker
        // opens only after a permission grant.
        pendingRequest = request;
        if (checkStoragePermission(request)) {
            startPickActivity(request);
        }
    }

    private void showHelpDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        // The dialog cannot be dismissed by back or an outside touch, so one of its two buttons
        // must be chosen; "no reminder" stores the flag that onCheckedChanged checks.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(android.R.string.dialog_alert_title);
        dialog.setMessage(getString(com.lordavia.instaqrcode.R.string.help_msg_content));
        dialog.setPositiveButton(com.lordavia.instaqrcode.R.string.help_msg_get_it, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setNegativeButton(com.lordavia.instaqrcode.R.string.help_msg_no_reminder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("not_show", true).apply();
            }
        });

        dialog.show();
    }

    private void startPickActivity(int request) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, request);
        // Style picks switch the screen to the crop step, leaving only the confirm button visible,
        // while a pick for decoding keeps the current layout.
        if (request != REQUEST_PICK_QRCODE) {
            choosePictureView.setVisibility(View.VISIBLE);
            saveImageView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            helpView.setVisibility(View.GONE);
        }
    }

    private void onHelpClick() {

    }

    /**
     * Loads a gallery image and shrinks it to fit 720 by 1280. For example, a 1440 by 1920 image
     * gives factors 0.5 and about 0.667, and the smaller factor, 0.5, yields 720 by 960. Any
     * failure returns null.
     */
    public Bitmap loadScaledBitmap(Uri uri) {
        getContentResolver().notifyChange(uri, null);
        ContentResolver cr = getContentResolver();
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
            float maxWidth = 720;
            float maxHeight = 1280;
            float widthFactor = maxWidth / bitmap.getWidth();
            float heightFactor = maxHeight / bitmap.getHeight();
            float scaleFactor = Math.min(widthFactor, heightFactor);

            // Images that already fit are left at their size; they are never enlarged.
            if (scaleFactor < 1) {
                bitmap = QrBitmapUtils.scaleBitmap(bitmap, scaleFactor, scaleFactor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Writes its result into rotatedPhoto instead of returning it; if the orientation row cannot
     * be read, rotatedPhoto is left unchanged.
     */
    public void fixOrientation(Bitmap bitmap, Uri uriImage) {

        String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};

        // Get the cursor
        Cursor cursor = getContentResolver().query(uriImage,
                filePathColumn, null, null, null);
        // Move to first row
        if (cursor != null && cursor.moveToFirst()) {

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The media store orientation column holds the rotation in degrees.
            float rotationAngle = cursor.getInt(columnIndex);
            rotatedPhoto = QrBitmapUtils.rotateBitmap(bitmap, rotationAngle);
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    @Override
    public boolean checkStoragePermission(int request) {
        // Below API 23 the permission is granted at install time, so no runtime request is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked");
                // The caller's request code is passed on so onRequestPermissionsResult can resume
                // the same action after a grant.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Only stores the mode; nothing is redrawn until the next refresh.
     */
    public void setMode(int mode) {
        if (this.mode == mode) return;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Dispatches taps by view id for the screen's buttons.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.save_qr_text:
                title = titleEdit.getText().toString().trim();
                content = contentEdit.getText().toString().trim();
                // Both title and content must be non-blank after trimming before the style menu
                // replaces the edit panel.
                if (!title.isEmpty() && !content.isEmpty()) {
                    hideKeyboard(contentEdit);
                    saveTextView.setVisibility(View.GONE);
                    scanView.setVisibility(View.GONE);
                    helpView.setVisibility(View.VISIBLE);
                    saveImageView.setVisibility(View.VISIBLE);
                    Animation editOut = AnimationUtils.loadAnimation(this, R.anim.push_bottom_up);
                    Animation menuIn = AnimationUtils.loadAnimation(this, R.anim.push_bottom_down);
                    editLayout.setVisibility(View.GONE);
                    menuLayout.setVisibility(View.VISIBLE);
                    editLayout.setAnimation(editOut);
                    menuLayout.setAnimation(menuIn);
                } else {
                    Toast.makeText(this, getString(R.string.is_empty_alert), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.save_qrcode_img:
                // When permission has to be requested, saving resumes from
                // onRequestPermissionsResult instead of here.
                if (checkStoragePermission(REQUEST_STORAGE_PERMISSION)) {
                    saveQrCode();
                }
                break;

            case R.id.scan_or_read_qrcode:
                final String[] readScanQr = getResources().getStringArray(R.array.read_scan_qr);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.scan_or_read);
                dialog.setItems(readScanQr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The scan result comes back through onActivityResult and is
                                // parsed by IntentIntegrator there.
                                com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(GenerateQrcodeActivity.this);
                                integrator.initiateScan(com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES);
                                break;
                            case 1:
                                requestPickImage(REQUEST_PICK_QRCODE);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.choose_picture:
                // In normal mode refreshQrCode does not crop, so the crop is taken here; other
                // modes take it in the refresh task's onPreExecute.
                if (mode == MODE_NORMAL) {
                    backgroundBitmap = qrCodeImage.getCroppedImage(rotatedPhoto);
                    qrCodeImage.setShowSelectFrame(false);
                }

                choosePictureView.setVisibility(View.GONE);
                saveImageView.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                helpView.setVisibility(View.VISIBLE);
                // The refresh must start before pendingRequest is cleared, because its
                // onPreExecute reads the request to route the crop.
                refreshQrCode(true, currentColor);
                pendingRequest = -1;
                break;

            case R.id.help_message:
                onHelpClick();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // These three codes are gallery picks for styling; the image goes into the crop view
        // instead of being rendered at once.
        if (requestCode == REQUEST_PICK_TEMPLATE || requestCode == REQUEST_PICK_ICON || requestCode == REQUEST_PICK_PICTURE) {
            if (resultCode == RESULT_OK) {
                String mime = getContentResolver().getType(intent.getData());
                Log.d(TAG, "mime type: " + mime);
                if (mime != null) {
                    // The scaled image is stored first so rotatedPhoto still holds a usable photo
                    // if fixOrientation cannot read an orientation.
                    rotatedPhoto = loadScaledBitmap(intent.getData());
                    fixOrientation(rotatedPhoto, intent.getData());
                    qrCodeImage.setImageBitmap(rotatedPhoto);
                }
                // Any earlier crop is discarded, and the select frame is shown so the user can
                // choose an area of the new photo.
                cropState = null;
                croppedBitmap = null;
                qrCodeImage.setShowSelectFrame(true);
            } else {
                // A cancelled pick leaves the crop step and restores the style menu without
                // changing any bitmap.
                pendingRequest = -1;
                choosePictureView.setVisibility(View.GONE);
                saveImageView.setVisibility(View.VISIBLE);
                helpView.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQUEST_PICK_QRCODE) {
            if (resultCode == RESULT_OK) {
                final Uri imageUri = intent.getData();

                String mime = getContentResolver().getType(imageUri);
                Log.d(TAG, "mime type: " + mime);
                Bitmap bitmap = loadScaledBitmap(imageUri);
                decodeQrCode(bitmap, requestCode);
            }
        } else {
            // Any other code is offered to IntentIntegrator; a null result means it was not a
            // scan, and the call is passed to the superclass.
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            // handle scan result
            if (scanResult.getContents() != null) {
                content = scanResult.getContents();
                contentEdit.setText(content);
                contentEdit.setSelection(content.length());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level at a time: from the style menu to the edit panel, from the crop
        // step to the style menu, and otherwise it leaves the screen.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            Animation menuOut = AnimationUtils.loadAnimation(this, R.anim.push_bottom_up);
            Animation editIn = AnimationUtils.loadAnimation(this, R.anim.push_bottom_down);
            editLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            menuLayout.setAnimation(menuOut);
            editLayout.setAnimation(editIn);
            saveTextView.setVisibility(View.VISIBLE);
            scanView.setVisibility(View.VISIBLE);
            helpView.setVisibility(View.GONE);
            saveImageView.setVisibility(View.GONE);
            currentColor = 0xFF000000;
            // Only currentColor is reset; the plain generator ignores the other style fields,
            // which keep their values.
            generateQrCode(content);
        } else if (qrCodeImage.isShowSelectFrame()) {
            pendingRequest = -1;
            qrCodeImage.setShowSelectFrame(false);
            qrCodeImage.setImageBitmap(qrBitmap);
            choosePictureView.setVisibility(View.GONE);
            saveImageView.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            helpView.setVisibility(View.VISIBLE);
        } else super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both the unchecked and the newly checked radio call this, and it ignores its arguments
        // and reloads resIds from whichever radio is checked, so the list always matches the
        // active tab.
        if (templateRadio.isChecked()) {
            resIds.clear();
            for (int id : iconResIds) {
                resIds.add(id);
            }
        } else if (colorRadio.isChecked()) {
            resIds.clear();
            for (int id : colorBgResIds) {
                resIds.add(id);
            }
        } else if (iconRadio.isChecked()) {
            resIds.clear();
            for (int id : symbolResIds) resIds.add(id);
        } else if (pictureRadio.isChecked()) {
            resIds.clear();
            for (int id : pictureResIds) resIds.add(id);

            // The picture tab refreshes the list itself and returns early, because it may also
            // show the help dialog unless the user chose not to see it again.
            optionAdapter.notifyDataSetChanged();

            if(!prefs.getBoolean("not_show", false)){
                showHelpDialog();
            }

            return;
        } else {
            return;
        }

        optionAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_qrcode);

        // Views must be bound before initData uses them, and listeners are attached last so setup
        // does not trigger the text watcher or tab handler.
        bindViews();
        initData();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // The banner is forwarded lifecycle calls only when one exists.
        if (adBannerView != null) {
            adBannerView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adBannerView != null) {
            adBannerView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing is done when the permission is denied. On a grant, the storage code resumes
        // saving, and any other code is a pick request, so the picker is opened.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            if (requestCode == REQUEST_STORAGE_PERMISSION) {
                saveQrCode();
            } else {
                startPickActivity(requestCode);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adBannerView != null) {
            adBannerView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The preview follows each keystroke, but the content field is updated only by the
        // save-text step, a scan or a decode.
        String qrMsg = s.toString().trim();
        generateQrCode(qrMsg);
    }
}
