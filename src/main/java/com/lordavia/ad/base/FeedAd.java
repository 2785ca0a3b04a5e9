/*
 * Base for float ads tied to a placement id; it sets the ad type to float, and subclasses supply
 * showFloat.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class FeedAd extends AdBase {
    protected String placementId;
    public FeedAd(String placementId) {
        this.placementId = placementId;
        setType("float");
    }

    public abstract void showFloat(Activity activity, ViewGroup feedAdContainer);
}
