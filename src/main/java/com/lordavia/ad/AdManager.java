/*
 * Serves as the single shared entry point for several ad providers. Callers ask it for splash,
 * banner, native, feed or interstitial ads, and it picks a provider by key, checks the optional
 * placement strategy, and returns an inert Fallback ad when there is no provider, no id or no
 * permission. The legacy init builds the provider map, and any missing configs, from a factory, so
 * init must run before a getter can return a real provider ad. Most getters stamp the returned ad
 * with the app id, secret and key from the matching AdConfig and attach the analysis logger. A
 * call counter spaces interstitials apart.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lordavia.ad.base.AdBannerView;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.AdView;
import com.lordavia.ad.base.FeedAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.callback.AdAnalysisLogger;
import com.lordavia.ad.strategy.AdPlacement;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.ad.strategy.AdStrategyHelper;
import com.lordavia.ad.strategy.AdsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个单例的AdManager，适当的管理几个广告商的配置，方便创建广告实例。
 *
 */
public class AdManager extends AdProvider {

    /**
     * Maps a provider key to a new provider and to its default config; init calls createConfig
     * only when no non-empty config is already stored for that key.
     */
    @Deprecated
    public interface AdProviderFactory {
        AdProvider createProvider(String key);

        AdConfig createConfig(String key);
    }

    public interface AdEventListener {

    };

    /**
     * Created on the first getInstance call; the public constructor can still make separate
     * instances.
     */
    private static AdManager instance;
    /**
     * Returned by getAdConfig whenever no config matches the key, so config lookups never yield
     * null.
     */
    private AdConfig defaultConfig = null;
    /**
     * Calls counted by shouldShowInterstitial since the last interstitial was shown;
     * showInterstitialView resets it to zero.
     */
    private int showCount = 0;
    /**
     * Configs by provider key, in insertion order; the keys "qq" and "gdt" are looked up as one
     * slot.
     */
    private Map<String, AdConfig> configs = new LinkedHashMap<String, AdConfig>();

    //自动开关广告
    private boolean adsEnabled = true;

    // 插屏广告显示次数间隔
    private int interstitialInterval = 10;
    // 原生广告显示间隔
    private int nativeInterval = 15;

    // 默认的提供商
    private String defaultProviderName = "admob";

    /**
     * Must be set before init, which otherwise returns without creating any provider.
     */
    private AdProviderFactory providerFactory;
    private AdEventListener adListener;


    public AdManager() {
        defaultConfig = new AdConfig();
    }

    /**
     * Returns the shared instance and creates it on the first call.
     */
    public static AdManager getInstance() {
        if (instance == null) instance = new AdManager();
        return instance;
    }

    /**
     * Providers by key, in insertion order; getProvider hands back the first one for an unknown
     * key, so insertion order matters. init clears and rebuilds this map.
     */
    private Map<String, AdProvider> providers = new LinkedHashMap<String, AdProvider>();
    private AdsConfig adsConfig;
    private AdAnalysisLogger analysisLogger;

    @Deprecated
    @Override
    public void initLegacy(Context context, String... params) {
    }

    /**
     * Builds providers from a comma-separated key list; for example, "gdt,tuia" makes "gdt" the
     * default and creates both providers, in that order.
     */
    @Deprecated
    public void init(Context context, String providerName) {
        if (providerFactory == null)
            return;
        if (providerName == null)
            return;

        // Replaces any earlier providers; stored configs are kept and reused.
        providers.clear();

        String[] providerNames = providerName.split(",");
        if (providerNames.length > 0)
            setDefaultProviderName(providerNames[0]);//默认第一个

        for (String key : providerNames) {
            try {
                AdProvider provider = providerFactory.createProvider(key);
                if (provider != null) {
                    // 因为SDK中的Config不一定有，所以要多一次判断
                    AdConfig config = getAdConfig(key);
                    if (config == null || config.isEmpty()) {
                        config = providerFactory.createConfig(key);
                        putConfig(key, config);
                    }
                    // Providers receive only the app id here; the other config values reach each
                    // ad later through the getters.
                    provider.initLegacy(context, config.getAppId());
                    providers.put(key, provider);
                }
            } catch (Exception e) {
                // getMessage can be null, which Log.e refuses, and one failing provider does not
                // stop the others from being created.
                Log.e("LordaViaAds", String.valueOf(e.getMessage()));
            }
        }

        // Strategy setup runs after every key has been tried, even if some of them failed.
        initStrategy(context);
    }

    /**
     * 通过ConfigName初始化广告策略
     */
    private void initStrategy(Context context) {
        AdStrategyHelper.init(context, configName);
    }

    private String configName;

    public void setProviderFactory(AdProviderFactory providerFactory) {
        this.providerFactory = providerFactory;
    }

    public void setEventListener(AdEventListener adListener) {
        this.adListener = adListener;
    }

    public void setAdsConfig(AdsConfig adsConfig) {
        this.adsConfig = adsConfig;
    }

    public void putConfig(String key, AdConfig config) {
        configs.put(key, config);
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    /**
     * Finds the placement whose position equals the given name. Returns null when no AdsConfig is
     * set or nothing matches, and every caller treats null as permission to show.
     */
    private AdStrategy getStrategy(String position) {
        if (adsConfig != null) {
            for (AdPlacement placement : adsConfig.getAds()) {
                if (placement.getPosition().equals(position))
                    return placement.getStrategy();
            }
        }
        return null;
    }

    /**
     * 注意：AdConfig的提供商Key这块，需要显式传入
     */
    public SplashAd getSplash(String key, String resId) {
        // A null key means the default provider. A real splash is requested only when the strategy
        // allows it, a provider exists and resId is non-empty; otherwise a FallbackSplashAd is
        // returned, still stamped with config values and the logger.
        AdProvider provider = getProvider(key);

        AdStrategy strategy = getStrategy("splash"); //开屏广告
        SplashAd splash = null;

        if ((strategy == null || strategy.isShow())
                && provider != null && !TextUtils.isEmpty(resId)) {
            splash = provider.getSplash(resId);
        }

        if (splash == null) {
            splash = new FallbackSplashAd(resId);
        }

        // Credentials come from the config for the requested key, so an unknown key gets the blank
        // default config even when getProvider returned the first provider.
        AdConfig config = getAdConfig(key);
        splash.setAdAppId(config.getAppId());
        splash.setAdAppSecret(config.getAppSecret());
        splash.setAdAppKey(config.getAppKey());
        splash.setAdAnalysisLogger(analysisLogger);

        return splash;
    }

    @Override
    public SplashAd getSplash(String resId) {
        return getSplash(null, resId);
    }



    @Override
    public AdBannerView getBanner(Context context) {
        return getBannerFor(null, context);
    }

    /**
     * A null or empty key means the default provider name. "qq" and "gdt" share one slot and
     * prefer a "qq" entry, while getProvider prefers "gdt"; for example, configs {gdt} with key
     * "qq" yields the gdt config. Any key that matches nothing returns the blank defaultConfig,
     * never null.
     */
    public AdConfig getAdConfig(String key) {
        if (TextUtils.isEmpty(key))
            key = defaultProviderName;

        AdConfig config = null;
        if ("qq".equals(key) || "gdt".equals(key)) {
            if (configs.containsKey("qq"))
                config = configs.get("qq");
            else if (configs.containsKey("gdt"))
                config = configs.get("gdt");
        } else if (configs.containsKey(key))
            config = configs.get(key);

        if (config == null)
            config = defaultConfig;

        return config;
    }

    public void setInterstitialInterval(int count) {
        this.interstitialInterval = count;
    }

    public void showInterstitial(Activity activity) {
        showInterstitialIn(activity, null);
    }

    /**
     * Shows the ad at once without using the counter; only a non-positive interval or disabled ads
     * stop it.
     */
    public void showInterstitialIn(Activity activity, RelativeLayout container) {
        if (getInterstitialInterval() <= 0 || !isAdsEnabled()) {
            return;
        }

        showInterstitialView(activity, container);
    }

    public boolean hasAdsConfig() {
        return adsConfig != null;
    }

    public int getInterstitialInterval() {
        return interstitialInterval;
    }

    /**
     * Returns null whenever ads are disabled, which makes every getter return a fallback ad. For
     * "qq" or "gdt" only those two entries are tried; any other key missing from the map gets the
     * first provider, so key "admob" with providers {gdt, tuia} returns the gdt provider.
     */
    public AdProvider getProvider(String key) {
        if (!isAdsEnabled()) {
            return null;
        }

        if (key == null)
            key = defaultProviderName;

        if ("gdt".equals(key) || "qq".equals(key)) {
            if (providers.containsKey("gdt"))
                return providers.get("gdt");
            else if (providers.containsKey("qq"))
                return providers.get("qq");
            else
                return null;
        } else {
            if (providers.containsKey(key)) {
                return providers.get(key);
            } else if (providers.size() > 0) {
                // Copies the values into a list to reach the first entry in insertion order.
                return new ArrayList<>(providers.values()).get(0);
            } else return null;
        }
    }

    public String getDefaultProviderName() {
        return defaultProviderName;
    }

    public void setNativeInterval(int count) {
        this.nativeInterval = count;
    }

    /**
     * Counts one call and returns true once the count reaches the interval; with an interval of
     * 10, calls 1 to 9 return false and the 10th returns true. Only showInterstitialView resets
     * the count, so every later call also returns true until then. When the interval is not
     * positive or ads are off, it returns false without counting.
     */
    public boolean shouldShowInterstitial(Activity activity) {
        if (interstitialInterval > 0 && isAdsEnabled()) {
            showCount++;
            if (showCount >= interstitialInterval) return true;
        }
        return false;
    }

    /**
     * The counter is reset first, so the next interstitial waits a full interval even when this
     * one produces no ad. The id comes from the default provider's config.
     */
    public void showInterstitialView(Activity activity, RelativeLayout container) {
        showCount = 0;
        AdConfig config = getDefaultConfig();
        InterstitialAd adView = getInterstitial(activity, config.getInterstitialId());
        if (adView != null) {
            adView.show(container);
        }
    }

    /**
     * Per-event entry point: counts the call and shows an interstitial only when one is due.
     */
    public void showInterstitialIfDue(Activity activity, RelativeLayout container) {
        if (shouldShowInterstitial(activity)) showInterstitialView(activity, container);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void setDefaultProviderName(String defaultProviderName) {
        this.defaultProviderName = defaultProviderName;
    }

    /**
     * 获取原生广告
     */
    @Override
    public FeedAd getFeedAdDefault(String resId) {
        return getFeedAd(null, resId);
    }

    /**
     * Unlike the other getters, this applies no strategy. The fallback feed ad, with an empty
     * showFloat, is returned before any credentials are set, and no analysis logger is attached in
     * either case.
     */
    public FeedAd getFeedAd(String key, String resId) {
        AdProvider provider = getProvider(key);
        FeedAd feed = null;
        if (provider != null && !TextUtils.isEmpty(resId)) {
            feed = provider.getFeedAdDefault(resId);
        }
        if (feed == null) {
            return new FeedAd(resId) {
                @Override
                public void showFloat(Activity activity, ViewGroup container) {
                }
            };
        }

        AdConfig config = getAdConfig(key);
        feed.setAdAppId(config.getAppId());
        feed.setAdAppSecret(config.getAppSecret());
        feed.setAdAppKey(config.getAppKey());

        return feed;
    }

    /**
     * 使用缺省的提供商获取原生广告
     */
    @Override
    public AdView getNativeAd(Activity activity, String resId) {
        return getNativeAdFor(null, activity, resId);
    }

    /**
     * Works like getSplash, under the "native" strategy position, and asks the provider's
     * getNativeAd.
     */
    public AdView getNativeAdFor(String key, Activity activity, String resId) {
        AdProvider provider = getProvider(key);
        AdStrategy strategy = getStrategy("native");
        AdView native_ = null;

        if ((strategy == null || strategy.isShow())
                && provider != null && !TextUtils.isEmpty(resId)) {
            native_ = provider.getNativeAd(activity, resId);
        }

        if (native_ == null) {
            native_ = new FallbackNativeAd(activity, resId);
        }

        AdConfig config = getAdConfig(key);
        native_.setAdAppId(config.getAppId());
        native_.setAdAppSecret(config.getAppSecret());
        native_.setAdAppKey(config.getAppKey());
        native_.setAdAnalysisLogger(analysisLogger);

        return native_;
    }

    /**
     * Differs from getNativeAdFor only in calling the provider's getNativeAdView; both use the
     * "native" strategy.
     */
    public AdView getNativeAdView(String key, Activity activity, String resId) {
        AdProvider provider = getProvider(key);
        AdStrategy strategy = getStrategy("native");
        AdView native_ = null;

        if ((strategy == null || strategy.isShow())
                && provider != null && !TextUtils.isEmpty(resId)) {
            native_ = provider.getNativeAdView(activity, resId);
        }

        if (native_ == null) {
            native_ = new FallbackNativeAd(activity, resId);
        }

        AdConfig config = getAdConfig(key);
        native_.setAdAppId(config.getAppId());
        native_.setAdAppSecret(config.getAppSecret());
        native_.setAdAppKey(config.getAppKey());
        native_.setAdAnalysisLogger(analysisLogger);

        return native_;
    }

    /**
     * Config of the current default provider, or the blank default config if nothing is stored
     * under that name.
     */
    @Override
    public AdConfig getDefaultConfig() {
        return getAdConfig(defaultProviderName);
    }

    /**
     * 绑定指定的提供商，为空时使用默认的提供商
     */
    public AdBannerView getBannerFor(String key, Context context) {
        AdProvider provider = getProvider(key);
        AdStrategy strategy = getStrategy("banner");
        AdBannerView banner = null;

        if ((strategy == null || strategy.isShow())
                && provider != null) {
            banner = provider.getBanner(context);
        }

        if (banner == null) {
            banner = new FallbackBannerAd(context);
        }

        AdConfig config = getAdConfig(key);
        banner.setAdAppId(config.getAppId());
        banner.setAdAppSecret(config.getAppSecret());
        banner.setAdAppKey(config.getAppKey());
        banner.setAdAnalysisLogger(analysisLogger);

        return banner;
    }

    @Override
    public InterstitialAd getInterstitial(Activity activity, String resId) {
        return getInterstitialFor(null, activity, resId);
    }

    /**
     * When there is no provider, the strategy forbids showing or resId is empty, a
     * FallbackInterstitialAd is returned, so callers never receive null.
     */
    public InterstitialAd getInterstitialFor(String key, Activity activity, String resId) {
        AdProvider provider = getProvider(key);
        AdStrategy strategy = getStrategy("interstitial"); //插屏广告
        InterstitialAd inter = null;

        if ((strategy == null || strategy.isShow())
                && provider != null && !TextUtils.isEmpty(resId)) {
            inter = provider.getInterstitial(activity, resId);
        }

        if (inter == null) {
            inter = new FallbackInterstitialAd(activity, resId);
        }

        AdConfig config = getAdConfig(key);
        inter.setAdAppId(config.getAppId());
        inter.setAdAppSecret(config.getAppSecret());
        inter.setAdAppKey(config.getAppKey());
        inter.setAdAnalysisLogger(analysisLogger);

        return inter;
    }
}
