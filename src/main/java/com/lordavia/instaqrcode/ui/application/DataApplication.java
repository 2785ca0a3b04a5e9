/*
 * Sets up channel and ad settings once when the process starts: it records the channel and ad
 * names, turns auto-loading off outside two channels, installs the provider factory and then
 * initializes AdManager. initChannelAndName runs before the isGooglePlay() and isSamsung() checks
 * that read AdSettings, and init is called only after the factory and intervals are set.
 */
package com.lordavia.instaqrcode.ui.application;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.DefaultProviderFactory;
import com.lordavia.core.BaseApplication;
import com.lordavia.core.market.AdSettings;

public class DataApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化渠道统计及其它（如广告名称）
        AdSettings.initChannelAndName("qq_free", "gdt,tuia");
        // 非GooglePlay及三星渠道时关闭自动加载
        if (!AdSettings.getInstance().isGooglePlay() && !AdSettings.getInstance().isSamsung()) {
            setAutoLoadEnabled(false);
        }
        AdManager.getInstance().setProviderFactory(new DefaultProviderFactory());
        // 初始化基础服务
        initAds();
    }

    /**
     * Left empty, so nothing happens when the config expires.
     */
    @Override
    public void onConfigExpired() {
    }

    private void initAds() {

        AdManager manager = AdManager.getInstance();
        manager.setInterstitialInterval(7);
        // Ads are on only for the free version; SplashActivity reads this through isAdsEnabled to
        // choose between a splash ad and a plain delay.
        manager.setAdsEnabled(AdSettings.getInstance().isFreeVersion());
        manager.setNativeInterval(15);
        // Receives the same "gdt,tuia" list that was passed to initChannelAndName.
        manager.init(this, "gdt,tuia");
    }
}
