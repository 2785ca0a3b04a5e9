// Stand-in for the Tencent GDT ad provider, whose SDK can't be had here: it creates no ads, so
// AdManager hands out its own Fallback ads.
package com.lordavia.ad.qq;

import android.content.Context;

import com.lordavia.ad.base.AdProvider;

public class QqProvider extends AdProvider {
    @Override
    public void initLegacy(Context context, String... appId) {
    }
}
