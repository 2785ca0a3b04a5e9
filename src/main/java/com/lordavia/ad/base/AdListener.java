/*
 * Callbacks for an ad being loaded, shown and closed, each given the ad's AdInfo.
 */
package com.lordavia.ad.base;

import com.lordavia.ad.AdInfo;

public interface AdListener {
    void onAdLoaded(AdInfo adInfo);

    void onAdShown(AdInfo adInfo);

    void onAdClosed(AdInfo adInfo);
}
