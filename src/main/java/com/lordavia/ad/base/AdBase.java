/*
 * Shared base for ads that are not views. It holds the app id, secret and key, a lazily created
 * AdInfo, an optional analysis logger and a list of AdListeners. Subclasses set the ad type in
 * their constructors and use the notify methods to report loading, showing and closing. Each
 * notify walks the list in order, skips null entries and does nothing while the list is null.
 */
package com.lordavia.ad.base;

import com.lordavia.ad.AdInfo;
import com.lordavia.ad.callback.AdAnalysisLogger;

import java.util.List;

/**
 * 广告基类
 */
public abstract class AdBase {
    /**
     * Not created here; a subclass must assign it before any listener can be notified.
     */
    protected List<AdListener> listeners;

    protected AdInfo adInfo;
    private String appId;
    private String appSecret;
    private String appKey;

    private AdAnalysisLogger analysisLogger;

    public void setAdAppId(String appId) {
        this.appId = appId;
    }

    public void setAdAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAdAppKey(String appKey) {
        this.appKey = appKey;
    }


    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * setName, setPosition and setType each create adInfo on first use, so they can be called in
     * any order.
     */
    protected void setName(String name) {
        if (adInfo == null) adInfo = new AdInfo();
        adInfo.setName(name);
    }

    public void setPosition(String adPosition) {
        if (adInfo == null) adInfo = new AdInfo();
        adInfo.setPosition(adPosition);
    }

    public void setType(String adType) {
        if (adInfo == null) adInfo = new AdInfo();
        adInfo.setType(adType);
    }

    protected void notifyAdClosed() {
        if (listeners != null) {
            for (AdListener l : listeners) {
                if (l != null) l.onAdClosed(adInfo);
            }
        }
    }

    /**
     * Sends onAdLoaded to listeners.
     */
    protected void notifyAdLoaded() {
        if (listeners != null) {
            for (AdListener l : listeners) {
                if (l != null) l.onAdLoaded(adInfo);
            }
        }
    }


    protected void notifyAdShown() {
        if (listeners != null) {
            for (AdListener l : listeners) {
                if (l != null) l.onAdShown(adInfo);
            }
        }
    }

    public void setAdAnalysisLogger(AdAnalysisLogger logger) {
        this.analysisLogger = logger;
    }

    /**
     * Empties the list but keeps it, so later additions reuse it.
     */
    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * 销毁广告时调用
     */
    public void destroy() {
        clearListeners();
    }

    /**
     * Empty lifecycle hooks that subclasses override when they need them.
     */
    public void onResume() {

    }

    public void onPause() {

    }
}
