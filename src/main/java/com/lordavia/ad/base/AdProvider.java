/*
 * Base factory for one ad network: subclasses override the create methods for the kinds they
 * support, and initLegacy for setup. Each create method returns null by default, and the get
 * methods delegate to them, so overriding a create method also changes its getters. The config is
 * made when the provider is built and has no setter, so getConfig never returns null.
 */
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

    public abstract void initLegacy(Context context, String... appId);

    /**
     * A provider without such an ad keeps the default null, which callers handle.
     */
    public AdBannerView createBannerAd(Context context) {
        return null;
    }

    public SplashAd createSplashAd(String position) {
        return null;
    }

    public InterstitialAd createInterstitialAd(Activity activity, String position) {
        return null;
    }

    public AdView createNativeAd(Activity activity, String position) {
        return null;
    }

    public AdView getNativeAd(Activity activity, String position) {
        return createNativeAd(activity, position);
    }

    public AdView getNativeAdView(Activity activity, String position) {
        return createNativeAd(activity, position);
    }

    public SplashAd getSplash(String position) {
        return createSplashAd(position);
    }

    public AdBannerView getBanner(Context context) {
        return createBannerAd(context);
    }

    /**
     * Float ads are the feed ad kind here, so this delegates to createFloatAd.
     */
    public FeedAd getFeedAdDefault(String position) {
        return createFloatAd(position);
    }

    public InterstitialAd getInterstitial(Activity activity, String position) {
        return createInterstitialAd(activity, position);
    }

    public AdConfig getDefaultConfig() {
        return getConfig();
    }

    public FeedAd createFloatAd(String position) {
        return null;
    }

    /**
     * Empty by default; providers without preloading need not override it.
     */
    public void preloadAd(Activity activity, String position) {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
