/*
 * Creates the QQ (GDT) and Tuia providers and fills their configs with fixed account and placement
 * values. Any other key yields a null provider, which AdManager.init skips, and an empty config.
 */
package com.lordavia.ad;

import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.adtuia.TuiaProvider;
import com.lordavia.ad.qq.QqProvider;

/**
 * 默认的AdProviderFactory，仅创建QQ(GDT)和推啊的Provider及配置
 */
public class DefaultProviderFactory implements AdManager.AdProviderFactory {
    private String qqAppId = "YOUR_GDT_APP_ID";
    private String qqInterstitialId = "";
    private String bannerId = "YOUR_GDT_BANNER_ID";
    private String nativeId = "YOUR_GDT_NATIVE_ID";
    private String splashId = "YOUR_GDT_SPLASH_ID";
    private String nativeShowcaseId = "YOUR_GDT_NATIVE_SHOWCASE_ID";

    @Override
    public AdProvider createProvider(String key) {
        // Both alias keys create a new QqProvider, so each call returns a separate instance.
        if ("qq".equals(key) || "gdt".equals(key))
            return new QqProvider();
        else if ("tuia".equals(key)){
            return new TuiaProvider();
        }
        return null;
    }

    @Override
    public AdConfig createConfig(String name) {
        AdConfig config = new AdConfig();

        // Both aliases get the same values; the two showcase params share one id, and native_exit
        // reuses the ordinary native id.
        if ("qq".equals(name) || "gdt".equals(name)) {
            config.setAppId(qqAppId);
            config.setBannerId(bannerId);
            config.setNativeId(nativeId);
            config.setSplashId(splashId);
            config.setInterstitialId(qqInterstitialId);
            //行业展示位
            config.putParam("native_showcase_get_more",nativeShowcaseId);
            config.putParam("native_showcase_list",nativeShowcaseId);
            config.putParam("native_exit",nativeId);
        } else if ("tuia".equals(name)){
            config.setAppId("YOUR_TUIA_APP_ID");
            config.setAppKey("YOUR_TUIA_APP_KEY");
            config.setAppSecret("YOUR_TUIA_APP_SECRET");
            config.putParam("float_button", "YOUR_TUIA_FLOAT_BUTTON_ID");
        }

        return config;
    }
}
