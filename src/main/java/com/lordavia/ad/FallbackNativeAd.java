/*
 * Plain native view that AdManager returns instead of null.
 */
package com.lordavia.ad;

import android.app.Activity;

import com.lordavia.ad.base.AdView;

public class FallbackNativeAd extends AdView {

    public FallbackNativeAd(Activity activity, String resId) {
        super(activity, resId);
    }
}
