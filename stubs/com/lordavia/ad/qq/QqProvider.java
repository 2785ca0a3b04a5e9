package com.lordavia.ad.qq;

import android.content.Context;

import com.lordavia.ad.base.AdProvider;

/**
 * Stand-in for the Tencent GDT ad provider, whose SDK can't be had here. It creates no ads, so
 * AdManager hands out its own Fallback ads.
 */
public class QqProvider extends AdProvider {
    @Override
    public void initLegacy(Context context, String... appId) {
    }
}
