/*
 * Builds the settings screen: it shows or hides two layout sections by store channel, loads a
 * native ad and, on some channels, a floating ad, and routes taps to back navigation, a developer
 * page, rate marking or the market page of another package. The native ad created in loadNativeAd
 * is kept in nativeAd so that onResume and onDestroy can pass lifecycle events on to it. Both ad
 * loaders look up views, so onCreate calls them only after setContentView.
 */
package com.lordavia.instaqrcode.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.AdView;
import com.lordavia.core.market.AdSettings;
import com.lordavia.core.rate.RateHelper;
import com.lordavia.instaqrcode.R;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {
    /**
     * Stays null when the placement id is empty or creating the ad throws, which is why every
     * lifecycle use checks for null first.
     */
    private AdView nativeAd;

    /**
     * On the Tencent channel the ad goes into layout_bannerView as it is; on every other channel
     * ad_container is emptied first so a previous ad view is not stacked under the new one.
     */
    private void loadNativeAd() {
        ViewGroup viewGroup = findViewById(R.id.ad_container);
        if (AdSettings.getInstance().isTencentChannel()) {
            viewGroup = findViewById(R.id.layout_bannerView);
        } else {
            //删除之间可能存在的Layoutview
            viewGroup.removeAllViews();
        }
        // Provider stays "" when the build is not free or no channel matches, and that empty key
        // is still passed to getAdConfig.
        String provider = "";
        if(AdSettings.getInstance().isFreeVersion()) {
            if(AdSettings.getInstance().isXiaomi()) {
                provider = "xiaomi";
            } else if(AdSettings.getInstance().isFacebookChannel()) {
                provider = "facebook";
            } else if (AdSettings.getInstance().isTencentChannel()) {
                provider = "qq";
            }
        }

        // The same "native_showcase_get_more" parameter is read whatever the provider;
        // TextUtils.isEmpty treats null as empty, so a missing id skips the ad entirely.
        final String placementId = AdManager.getInstance().getAdConfig(provider).getParam("native_showcase_get_more");

        if (!TextUtils.isEmpty(placementId)) {
            // Errors while creating or attaching the ad are printed and swallowed so the settings
            // screen still opens without an ad.
            try {
                nativeAd = AdManager.getInstance().getNativeAdView(provider, this, placementId);
                nativeAd.setAdContainer(viewGroup);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only on the Oppo or Huawei channel, taking the "float_button" parameter of the "tuia"
     * config and showing the float inside ad_float; unlike the native ad, no empty-id check is
     * made.
     */
    private void loadFloatAd() {
        if (AdSettings.getInstance().isOppo() || AdSettings.getInstance().isHuawei()) {
            String placementId = AdManager.getInstance().getAdConfig("tuia").getParam("float_button");
            AdManager.getInstance().getFeedAd("tuia", placementId).showFloat(this,(ViewGroup) findViewById(R.id.ad_float));
        }
    }

    /**
     * Dispatches on the tapped view's id; ids not listed here are ignored.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.tv_more_apps:
                AdSettings.getInstance().openDeveloperPage(this, "M.T Player");
                break;
            case R.id.tv_rate:
                RateHelper.markRated(this);
                break;
            case R.id.tv_down_pro:
                // Package of the pro edition, handed to the market opener.
                String proPkgName = "com.lordavia.pro.instaqrcode";
                AdSettings.getInstance().openMarket(this, proPkgName);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        LinearLayout layout = findViewById(R.id.layout);
        LinearLayout layout2 = findViewById(R.id.layout2);
        boolean isGP = AdSettings.getInstance().isGooglePlay();
        boolean isFree = AdSettings.getInstance().isFreeVersion();
        // layout2 is shown only when isGooglePlay() is true; layout is hidden in both branches.
        if (isGP && isFree || isGP) {
            layout.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
        }

        loadNativeAd();
        loadFloatAd();
    }

    @Override
    protected void onDestroy() {
        // The ad is released before super.onDestroy so its resources are freed while the activity
        // is still valid.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAd != null) {
            nativeAd.onResume();
        }
    }
}
