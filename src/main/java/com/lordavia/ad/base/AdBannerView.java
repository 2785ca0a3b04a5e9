/*
 * Base view for banner ads, a RelativeLayout that subclasses fill in through load. It keeps the
 * app id, key and secret, the AdInfo describing the ad, an optional analysis logger and a list of
 * AdListeners. Loading and showing are reported to every listener in order. The constructor marks
 * the ad type as banner and fetches the ConnectivityManager from the context. Subclasses must also
 * implement onAdError from ErrorListener.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lordavia.ad.AdInfo;
import com.lordavia.ad.callback.AdAnalysisLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class AdBannerView extends RelativeLayout implements ErrorListener {
    /**
     * Created on the first addListener call; until then the notify methods do nothing.
     */
    protected List<AdListener> listeners;
    private String appId;
    private String appSecret;
    private String appKey;
    private boolean allowClose;

    /**
     * 和广告相关的信息
     */
    protected AdInfo adInfo;
    /**
     * Subclasses may change it; getInitialHeight reports it.
     */
    protected int initialHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    private AdAnalysisLogger analysisLogger;

    protected ConnectivityManager connectivityManager;

    public AdBannerView(Context context) {
        super(context);

        setAdType("banner");

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sends onAdLoaded to each listener and skips null entries.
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

    /**
     * Deprecated alias that adds the listener rather than replacing earlier ones.
     */
    @Deprecated
    public void setBaseAdListener(AdListener adListener) {
        addListener(adListener);
    }

    /**
     * Null listeners are skipped, but duplicates are added again, so a listener added twice is
     * notified twice.
     */
    public void addListener(AdListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        if (listener != null) listeners.add(listener);
    }

    public abstract void load(String resId);

    /**
     * Empties the list without dropping it, so later addListener calls reuse it.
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
     * Empty lifecycle hooks for subclasses to override.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * The constructor's setAdType call already creates adInfo, so null is returned only if a
     * subclass sets it back to null.
     */
    public String getAdPosition() {
        if (adInfo == null) return null;
        return adInfo.getPosition();
    }

    public String getAdType() {
        if (adInfo == null) return null;
        return adInfo.getType();
    }

    /**
     * 广告关闭按钮的控制
     */
    protected boolean isAllowClose() {
        return allowClose;
    }

    /**
     * Like setAdType and setAdName, this creates adInfo on first use, so the setters work in any
     * order.
     */
    public void setAdPosition(String adPosition) {
        if (adInfo == null) adInfo = new AdInfo();
        adInfo.setPosition(adPosition);
    }

    public void setAdType(String adType) {
        if (adInfo == null) adInfo = new AdInfo();
        adInfo.setType(adType);
    }

    /**
     * 沿 ContextWrapper 链查找所在的 Activity，找不到时返回 null
     */
    protected Activity getActivity() {
        // For example, a ContextThemeWrapper around an Activity is unwrapped one step to reach it.
        // An application context ends the loop with null.
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    protected void setAdName(String adName) {
        if (adInfo == null) adInfo = new AdInfo();
        adInfo.setName(adName);
    }

    public String getAdAppId() {
        return appId;
    }

    public String getAdAppKey() {
        return appKey;
    }

    public String getAdAppSecret() {
        return appSecret;
    }

    public void setAdAppId(String appId) {
        this.appId = appId;
    }

    public void setAdAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAdAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAdAnalysisLogger(AdAnalysisLogger analysisLogger) {
        this.analysisLogger = analysisLogger;
    }

    public AdAnalysisLogger getAnalysisLogger() {
        return analysisLogger;
    }

    /**
     * 返回广告的初始高度，默认为 WRAP_CONTENT
     */
    public int getInitialHeight() {
        return initialHeight;
    }

    /**
     * False by default; subclasses read it through isAllowClose.
     */
    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }
}
