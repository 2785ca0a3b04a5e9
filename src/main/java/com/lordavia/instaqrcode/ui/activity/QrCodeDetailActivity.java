/*
 * Shows one saved QR code record, looked up by the id in the launching intent, and lets the user
 * share, copy, delete or re-decode it. onCreate reads the record through the DAO and decodes its
 * image into the bitmap field. The image comes from the stored bytes, or from a file path when
 * there are no bytes. The share and read actions reuse that bitmap, while copy and delete use the
 * record itself. Decoding runs on a background AsyncTask and hands any non-empty text to the
 * result screen. Banner and floating ads are set up at the end of onCreate, and the banner follows
 * the activity's pause, resume and destroy calls.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.AdBannerView;
import com.lordavia.core.config.AppConfig;
import com.lordavia.instaqrcode.R;
import com.lordavia.instaqrcode.model.QrCodeItem;
import com.lordavia.instaqrcode.db.QrCodeDbHelper;
import com.lordavia.instaqrcode.db.dao.QrCodeDao;
import com.lordavia.instaqrcode.ui.dialog.ConfirmDialog;
import com.lordavia.instaqrcode.util.ImageSaver;
import com.lordavia.instaqrcode.util.QrBitmapUtils;

import java.io.File;

public class QrCodeDetailActivity extends BaseActivity {

    /**
     * Record on screen, set once in onCreate and read later by copy and delete.
     */
    private QrCodeItem item;
    private QrCodeDao repository;
    /**
     * Stays null when the record has neither image bytes nor a path, or when decoding the file
     * runs out of memory.
     */
    private Bitmap bitmap;
    /**
     * doInBackground runs the decode off the main thread, and onPostExecute handles the result
     * back on it. Text is trimmed first, so "  abc " opens the result screen with "abc". A null
     * result or whitespace-only text shows the cannot_detect_qr toast instead.
     */
    private void decodeQrCode(final Bitmap qrBitmap) {
        new AsyncTask<Void, Void, Result>()
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Result doInBackground(
                    Void... params)
            {
                return QrBitmapUtils.decodeBitmap(qrBitmap);
            }
        protected void onPostExecute(Result rawResult) {
            super.onPostExecute(rawResult);
            if (rawResult != null && !rawResult.getText().trim().isEmpty()) {

                openResult(rawResult.getText().trim());

            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.cannot_detect_qr, Toast.LENGTH_LONG).show();

            }
        } } .execute();

    }

    /**
     * The result screen receives the decoded text under the "TEXT" extra.
     */
    private void openResult(String text) {
        Intent intent = new Intent(this, QRCodeResultActivity.class);
        intent.putExtra("TEXT", text);
        startActivity(intent);
    }

    /**
     * Created only when banners are enabled, so the lifecycle methods check it for null.
     */
    private AdBannerView adBannerView;
    /**
     * The float_button placement is read from the ad config and the ad is shown in the ad_float
     * container, with no config flag checked first.
     */
    private void loadFloatAd(){
        String adPlacement = AdManager.getInstance().getAdConfig("tuia").getParam("float_button");
        AdManager.getInstance().getFeedAd("tuia",adPlacement).showFloat(this,(ViewGroup) findViewById(R.id.ad_float));
    }
    private void loadBannerAd(){
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.layout_ad);
        // Returning here leaves adBannerView null, so pause, resume and destroy skip it.
        if (!AppConfig.getInstance().isBannerEnabled())
            return;

        // If any one of these three flags is set, the container gets the fixed ad_banner_height
        // before the banner is added.
        if (AppConfig.getInstance().isFixedBannerHeight() || AppConfig.getInstance().isBannerUnclosable() || AppConfig.getInstance().isBannerPinned()) {     // 重新布局广告条高度
            ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
            layoutParams.height = this.getResources().getDimensionPixelOffset(R.dimen.ad_banner_height);
            adContainer.setLayoutParams(layoutParams);
        }

        adBannerView = AdManager.getInstance().getBanner(this);
        adBannerView.setAllowClose(AppConfig.getInstance().isBannerClosable());// 设置Banner允许关闭

        adBannerView.load(AdManager.getInstance().getDefaultConfig().getBannerId());
        adContainer.addView(adBannerView);
    }

    /**
     * Writes the bitmap to Pictures/qrImage.png under the external cache dir, replacing the
     * previous share, then sends it with ACTION_SEND as image/png. From Android N the file is
     * exposed through FileProvider as a content URI; older versions use a file URI. The read-grant
     * flag lets the receiving app open the content URI.
     */
    private void shareQrImage(){
        File cacheFile = new File(getExternalCacheDir(), "Pictures");
        // The directory is created on the first share.
        if (!cacheFile.exists())
            cacheFile.mkdirs();
        File imagePath = new File(cacheFile, "qrImage.png");
        ImageSaver.saveBitmap(bitmap,imagePath.toString());
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
             contentUri = FileProvider.getUriForFile(this, "com.lordavia.mi.instaqrcode.fileprovider", imagePath);
        } else {
             contentUri = Uri.fromFile(imagePath);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        //允许图片和文件的读取
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM,contentUri);
        startActivity(intent);
    }
    /**
     * The dialog can't be dismissed by back or by an outside touch, so the user must pick OK or
     * cancel. OK deletes the record by id, starts the list screen with CLEAR_TOP so activities
     * above it in the task are cleared, and finishes this screen.
     */
    private void confirmDelete(){
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(android.R.string.dialog_alert_title);
        dialog.setMessage(getString(R.string.dialog_text_delete));

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repository.deleteById(item.getId());
                startActivity(new Intent(QrCodeDetailActivity.this,QrCodeListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.show();
    }

    /**
     * Dispatches the screen's buttons by view id; unknown ids do nothing.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();

                break;
            case R.id.share:
                // When the check fails, sharing is skipped here and happens later in
                // onRequestPermissionsResult once the grant arrives for request code 5.
                if (!checkStoragePermission(5))
                    break;
                shareQrImage();

                break;
            case R.id.copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the record's content text, not its title.
                ClipData clipData = ClipData.newPlainText("label",item.getContent());
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(this, R.string.qr_copied, Toast.LENGTH_SHORT).show();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.read_qrcode:
                // Re-reads the text from the displayed image rather than using the stored content.
                decodeQrCode(bitmap);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_detail);
        ImageView qrImage = (ImageView) findViewById(R.id.qrcode_img);
        TextView title_text = (TextView) findViewById(R.id.qrCode_title);
        TextView content_text = (TextView) findViewById(R.id.qrcode_content);
        repository = new QrCodeDao(QrCodeDbHelper.getInstance(this));
        // Falls back to 0 when the extra is missing; the list screen passes the record id under
        // this key.
        int qrCodeId = getIntent().getIntExtra("qrCodeId",0);

        item = repository.queryById(qrCodeId);

        title_text.setText(item.getTitle());
        content_text.setText(item.getContent());

        // Stored bytes take priority, and the path is only tried when there are no bytes.
        byte[] bytes = item.getImg();
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            qrImage.setImageBitmap(bitmap);
        } else {
            String bitmapPath = item.getPath();
            if (bitmapPath != null) {
                try {
                    bitmap = BitmapFactory.decodeFile(bitmapPath);
                    qrImage.setImageBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    Log.e("", String.valueOf(e.getMessage()));
                }
            }
        }
        loadBannerAd();
        loadFloatAd();
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before the activity itself.
        if (adBannerView != null)
            adBannerView.destroy();//先调用各个广告的destroy方法
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adBannerView != null)
            adBannerView.onPause();//调用各個廣告的pause方法
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shares only when the first permission was granted and the request code is 5, the code
        // that the share button passes to checkStoragePermission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 5) {
            shareQrImage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adBannerView != null)
            adBannerView.onResume();//调用各個廣告的resume方法
    }

}
