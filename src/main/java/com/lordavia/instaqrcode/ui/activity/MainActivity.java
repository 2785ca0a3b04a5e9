/*
 * Home screen that routes button taps to the create, history and settings screens, opens a landing
 * page passed in the launch intent, and replaces back navigation with an exit dialog.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.adtuia.AdUtils;
import com.lordavia.core.rate.RateHelper;
import com.lordavia.instaqrcode.R;

/**
 * 主页：生成、历史和设置的入口
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 开屏广告被点击时带来的落地页
        String splashAdUrl = getIntent().getStringExtra("splashAdUrl");
        // A missing or empty extra skips this, so a normal launch shows only the home layout.
        if (!TextUtils.isEmpty(splashAdUrl)) {
            AdUtils.openAdWebPage(this, splashAdUrl);
        }
    }

    public void click(View v) {
        // Ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.btn_create:
                startActivity(new Intent(this, GenerateQrcodeActivity.class));
                break;
            case R.id.btn_history:
                startActivity(new Intent(this, QrCodeListActivity.class));
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity here; the dialog gets the native_exit parameter from
        // the default ad config.
        RateHelper.showBottomExitDialog(this, AdManager.getInstance().getDefaultConfig().getParam("native_exit"));
    }
}
