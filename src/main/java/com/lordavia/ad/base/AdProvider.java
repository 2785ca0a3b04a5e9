package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;

import com.lordavia.ad.AdConfig;

public abstract class AdProvider {
    private AdConfig config = new AdConfig();
    private String appId;

    public AdConfig getConfig() {
        return config;
    }

    /**
     * appId is varargs, so a provider can be given several ids or none.
     */
    public abstract void init(Context context, String... appId);

    public abstract AdBannerView createBannerAd(Context context);

    public abstract SplashAd createSplashAd(String position);

    public abstract InterstitialAd createInterstitialAd(Activity activity, String position);

    public abstract AdView createNativeAd(Activity activity, String position);

    /**
     * By default this builds a new native ad on every call.
     */
    public AdView getNativeAd(Activity activity, String position) {
        return createNativeAd(activity, position);
    }

    /**
     * Providers without a float ad keep this default, so callers must handle null.
     */
    public FeedAd createFloatAd(String position) {
        return null;
    }

    public void preloadAd(Activity activity, String position) {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
