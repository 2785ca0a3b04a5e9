/*
 * Provider with only two ad kinds: each create call returns a new TuiaSplashAd or TuiaFloatAd for
 * the given position.
 */
package com.lordavia.ad.adtuia;

import android.content.Context;

import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.FeedAd;
import com.lordavia.ad.base.SplashAd;

/**
 * 推啊只有开屏和浮标广告
 */
public class TuiaProvider extends AdProvider {
    @Override
    public void initLegacy(Context context, String... appId) {
        // Only the first id is used; an empty varargs array leaves the app id as it was.
        if (appId.length > 0) setAppId(appId[0]);
    }

    @Override
    public SplashAd createSplashAd(String position) {
        return new TuiaSplashAd(position);
    }

    @Override
    public FeedAd createFloatAd(String position) {
        return new TuiaFloatAd(position);
    }
}
