/*
 * Shows a floating image ad in a caller's container. showFloat builds the image address from the
 * app key, secret and placement id, inflates the ad layout into the emptied container and loads
 * the image with Glide, looping animated images. When the image arrives, the ad tips are shown and
 * listeners get onAdShown. A click opens the landing page and reports onAdClosed. Activity and
 * container are held through weak references, so later steps do nothing once either is gone.
 */
package com.lordavia.ad.adtuia;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lordavia.ad.base.FeedAd;
import com.lordavia.ad.util.AdLog;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifImageView;

public class TuiaFloatAd extends FeedAd {
    private WeakReference<Activity> activityRef;
    private WeakReference<ViewGroup> containerRef;

    private GifImageView imageView;
    private String imageUrl;

    public TuiaFloatAd(String placementId) {
        super(placementId);
        setName("tuia");
    }

    @Override
    public void showFloat(Activity activity, ViewGroup adContainer) {
        activityRef = new WeakReference<>(activity);
        containerRef = new WeakReference<>(adContainer);

        imageUrl = AdUtils.buildImageUrl(activity, getAppKey(), getAppSecret(), placementId);

        // With no image address no view is added, and listeners only receive onAdLoaded.
        if (TextUtils.isEmpty(imageUrl)) {
            AdLog.info("FloatAd", "url is empty");
            notifyAdLoaded();
            return;
        }

        adContainer.removeAllViews();
        View adView = LayoutInflater.from(activity).inflate(R.layout.layout_tuia_float, null);
        imageView = (GifImageView) adView.findViewById(R.id.ad_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLandingPage();
                notifyAdClosed();
            }
        });
        adContainer.addView(adView);

        AdLog.info("FloatAd", imageUrl);
        // Loading into a SimpleTarget lets success and failure each run their own code, so the
        // drawable is set on the view by hand.
        Glide.with(activity).load(imageUrl).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                if (resource.isAnimated()) {
                    // 动画循环播放
                    resource.setLoopCount(GlideDrawable.LOOP_FOREVER);
                    resource.start();
                }

                imageView.setImageDrawable(resource);
                showAdTips();
                notifyAdShown();
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);

                notifyAdLoaded();
            }
        });
    }

    // 广告点击后启动落地页
    private void openLandingPage() {
        // The landing address is built from the app key and placement id only, not the secret. An
        // empty result opens nothing.
        if (activityRef == null || activityRef.get() == null) return;

        String url = AdUtils.buildActivityUrl(activityRef.get(), getAppKey(), placementId);

        if (!TextUtils.isEmpty(url)) {
            AdLog.info("FloatAd", url);
            AdUtils.openAdWebPage(activityRef.get(), url);
        }
    }

    /**
     * The tips view is looked up from the container, which holds the inflated ad layout after
     * showFloat.
     */
    private void showAdTips() {
        if (containerRef == null || containerRef.get() == null) return;
        containerRef.get().findViewById(R.id.ad_tips).setVisibility(View.VISIBLE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // 重新加载图片
        if (activityRef == null || activityRef.get() == null) return;
        // imageUrl is null until showFloat has run and empty when it had no URL; then no image
        // view exists and there is nothing to reload.
        if (!TextUtils.isEmpty(imageUrl)) Glide.with(activityRef.get()).load(imageUrl).into(imageView);
    }

    /**
     * Only calls the superclass; the override widens the method from protected to public so code
     * outside the subclass chain can call it.
     */
    @Override
    public void notifyAdLoaded() {
        super.notifyAdLoaded();
    }
}
