package com.lordavia.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.lordavia.ad.base.SplashAd;

/**
 * Placeholder splash so callers never receive null; showing it does nothing, so the caller's
 * timeout moves on.
 */
public class FallbackSplashAd extends SplashAd {
    public FallbackSplashAd(String resId) {
        super(resId);
    }

    @Override
    public void showSplash(Activity activity, ViewGroup container) {

    }
}
