/*
 * Inert banner returned when no provider banner is available; loading does nothing and errors are
 * ignored.
 */
package com.lordavia.ad;

import android.content.Context;

import com.lordavia.ad.base.AdBannerView;

public class FallbackBannerAd extends AdBannerView {
    public FallbackBannerAd(Context context) {
        super(context);
    }

    @Override
    public void load(String resId) {

    }

    @Override
    public void onAdError(String msg) {

    }
}
