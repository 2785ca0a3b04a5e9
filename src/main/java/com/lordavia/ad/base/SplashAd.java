/*
 * Base for splash ads. It stores the placement id, sets the type to splash, and holds a single
 * SplashListener plus a landing address that a subclass records. ready stays false unless a
 * subclass sets it, and subclasses may lower timeoutMillis from its 15000 ms default.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class SplashAd extends PrioritizedAd {
    protected boolean ready = false;
    /**
     * 超时时间
     */
    protected long timeoutMillis = 15000;
    /**
     * Null until a subclass stores an address through setSplashUrl.
     */
    private String splashUrl = null;

    protected String placementId;
    /**
     * Holds one listener only; setSplashListener replaces it, and subclasses check for null before
     * calling it.
     */
    protected SplashListener listener;

    public SplashAd(String placementId) {
        this.placementId = placementId;
        setType("splash");
    }

    public boolean isReady() {
        return ready;
    }

    public abstract void showSplash(Activity activity, ViewGroup container);

    public void setSplashListener(SplashListener listener) {
        this.listener = listener;
    }

    protected void setSplashUrl(String splashUrl) {
        this.splashUrl = splashUrl;
    }

    protected SplashListener getListener() {
        return listener;
    }

    public String getSplashUrl() {
        return splashUrl;
    }

    public interface SplashListener {
        void onAdShown();

        void onAdClicked();

        void onAdDismissed();

        void onAdFailed(String msg);
    }
}
