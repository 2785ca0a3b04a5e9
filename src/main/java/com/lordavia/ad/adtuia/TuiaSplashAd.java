/*
 * Shows a full-screen splash image ad and then reports it dismissed. showSplash inflates the ad
 * into the container and loads the image with Glide. When the image arrives, the tips, skip button
 * and a countdown of timeoutMillis appear, and the listener gets onAdShown. Tapping the image,
 * tapping skip or the countdown ending all go through scheduleDismiss, which stops the timer and
 * calls onAdDismissed; a tap first stores the landing address so getSplashUrl returns it. All
 * callbacks go to the single SplashListener and are skipped while it is null.
 */
package com.lordavia.ad.adtuia;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.util.AdLog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class TuiaSplashAd extends SplashAd {
    private WeakReference<ViewGroup> containerRef;
    private WeakReference<Activity> activityRef;

    private ImageView imageView;

    /**
     * Bound to the main looper, so a delayed dismiss always runs on the UI thread.
     */
    private Handler handler;
    private CountDownTimer countDownTimer;

    private WeakReference<TextView> counterRef;
    private TimeoutRunnable timeoutTask = null;

    public TuiaSplashAd(String placementId) {
        super(placementId);
        setName("tuia");

        handler = new Handler(Looper.getMainLooper());

        // Replaces the 15000 ms default from SplashAd and sets the countdown length to 5 seconds.
        timeoutMillis = 5000;
    }

    @Override
    public void showSplash(Activity activity, ViewGroup splashContainer) {
        activityRef = new WeakReference<>(activity);
        containerRef = new WeakReference<>(splashContainer);

        String imageUrl = AdUtils.buildImageUrl(activity, getAppKey(), getAppSecret(), placementId);

        // Without an image address the splash is dismissed at once and no view is added. With no
        // listener, nothing happens at all.
        if (TextUtils.isEmpty(imageUrl)) {
            if (getListener() == null) return;
            getListener().onAdDismissed();
            return;
        }

        View adView = LayoutInflater.from(activity).inflate(R.layout.layout_tuia_splash, null);
        imageView = (ImageView) adView.findViewById(R.id.ad_image);
        // onAdClicked is sent before the landing address is stored, while onAdDismissed comes
        // after it. A listener that reads getSplashUrl on dismissal therefore sees the new
        // address.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onAdClicked();
                }

                fetchSplashUrl();
                scheduleDismiss(0);
            }
        });
        splashContainer.addView(adView);

        AdLog.info("SplashAd", imageUrl);
        Glide.with(activity).load(imageUrl).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                imageView.setImageDrawable(resource);
                onImageReady();
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);

                if (getListener() == null) return;
                // A failure with no exception is reported with the message "Error".
                getListener().onAdFailed(e == null ? "Error" : e.getMessage());
            }
        });
    }

    // 图片显示后才开始倒计时
    private void onImageReady() {
        if (containerRef != null && containerRef.get() != null) {
            containerRef.get().findViewById(R.id.ad_tips).setVisibility(View.VISIBLE);
        }

        if (getListener() != null) {
            getListener().onAdShown();
        }

        startCountdown();
    }

    // 显示跳过按钮并开始倒计时
    private void startCountdown() {
        // If the container is gone or has no TextView skip view, this returns before any timer
        // starts, so the splash is not dismissed automatically.
        if (containerRef == null) return;
        if (containerRef.get() == null) return;

        View skipView = containerRef.get().findViewById(R.id.view_skip);
        if (skipView == null) return;
        if (!(skipView instanceof TextView)) return;

        skipView.setVisibility(View.VISIBLE);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleDismiss(0);
            }
        });

        View counterView = containerRef.get().findViewById(R.id.view_counter);
        if (counterView != null && counterView instanceof TextView) {
            counterView.setVisibility(View.VISIBLE);
            counterRef = new WeakReference<>((TextView) counterView);
        }

        // Reached both when the counter view was found just now and when counterRef is left over
        // from an earlier call.
        if (counterRef != null && counterRef.get() != null) {
            counterRef.get().setVisibility(View.VISIBLE);
        }

        // The timer is made once and restarted on later calls. destroy cancels it and clears the
        // field, so a new one is built next time.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (counterRef == null || counterRef.get() == null) return;
                    // Integer division truncates, so 4987 ms left shows "4s".
                    counterRef.get().setText(String.format(Locale.US, "%ds", millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    scheduleDismiss(0);
                }
            };
        }

        countDownTimer.start();
    }

    /**
     * Built from the app key and placement id, and stored as given even when empty or null.
     */
    private void fetchSplashUrl() {
        String url = AdUtils.buildActivityUrl(activityRef.get(), getAppKey(), placementId);
        AdLog.info("SplashAd", url);
        setSplashUrl(url);
    }

    @Override
    public void destroy() {
        super.destroy();

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Any pending delayed dismiss and the countdown are stopped first, so at most one dismiss is
     * queued. A delay of 0 or less dismisses at once, and with no listener nothing is scheduled.
     */
    private void scheduleDismiss(long delayMillis) {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (getListener() == null) return;

        if (delayMillis > 0) {
            if (timeoutTask == null) {
                timeoutTask = new TimeoutRunnable();
            }
            handler.postDelayed(timeoutTask, delayMillis);
        } else {
            getListener().onAdDismissed();
        }
    }

    /**
     * One instance is reused so that removeCallbacks in scheduleDismiss can cancel the earlier
     * post. It checks the listener again because it runs after a delay.
     */
    private final class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            if (getListener() != null) getListener().onAdDismissed();
        }
    }
}
