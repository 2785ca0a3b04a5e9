/*
 * Inert interstitial used when no provider ad is available; load does nothing.
 */
package com.lordavia.ad;

import android.app.Activity;

import com.lordavia.ad.base.InterstitialAd;

public class FallbackInterstitialAd extends InterstitialAd {
    public FallbackInterstitialAd(Activity activity, String resId) {
        super(activity, resId);
    }

    @Override
    public void load() {

    }
}
