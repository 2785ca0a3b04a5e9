/*
 * Base for interstitial ads. It stores the activity and placement id, sets the type to
 * interstitial and loads the ad the first time it is shown.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.RelativeLayout;

public abstract class InterstitialAd extends AdBase implements Showable {
    protected Activity activity;
    protected String placementId;
    private boolean shown = false;

    protected ConnectivityManager connectivityManager;

    public InterstitialAd(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
        setType("interstitial");

        // Called on the activity unconditionally, so the activity passed in must not be null.
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public abstract void load();

    /**
     * 只显示一次：首次调用时加载广告
     */
    protected void showAd() {
        if (shown) return;
        shown = true;
        load();
    }

    /**
     * The layout argument is ignored; showing only starts the one-time load.
     */
    @Override
    public void show(RelativeLayout mainContent) {
        showAd();
    }
}
