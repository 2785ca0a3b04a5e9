/*
 * Base for native ads, which are expirable and prioritised. The constructor keeps the activity as
 * context along with the placement id, sets the type to native_small and turns expiry on. The
 * ConnectivityManager is fetched only when an activity is given, so it stays null otherwise.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * 原生广告
 */
public abstract class AdView extends ExpirableAd {
    protected Context context;
    protected String placementId;

    protected ConnectivityManager connectivityManager;

    protected WeakReference<ViewGroup> containerRef;

    public AdView(Activity activity, String placementId) {
        super();

        this.context = activity;
        this.placementId = placementId;
        setType("native_small");
        setExpiryEnabled(true);

        if (activity != null) {
            connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * A null container throws. Otherwise only a weak reference is kept, which does not keep the
     * container alive.
     */
    public void setAdContainer(ViewGroup container) throws Exception {
        if (container == null) throw new Exception("container is null, you need setAdContainer");
        containerRef = new WeakReference<>(container);
    }
}
