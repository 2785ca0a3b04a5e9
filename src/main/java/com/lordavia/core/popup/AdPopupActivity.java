/*
 * Base activity that coordinates interstitial ads and a delayed rate dialog with flags kept on
 * BaseApplication. Each onStart marks a pending skip and may request an interstitial. It then
 * either resets the ad state, when the start follows an activity result, or schedules
 * DelayedPopupTask 1.5 seconds later, when the app reports a skip. onStop consumes the pending
 * skip and cancels the task. When the task runs it shows the rate dialog only if the skip is still
 * pending.
 */
package com.lordavia.core.popup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;

import com.lordavia.ad.AdManager;
import com.lordavia.core.BaseApplication;
import com.lordavia.core.rate.RateHelper;

import java.lang.ref.WeakReference;

public abstract class AdPopupActivity extends AppCompatActivity {

    private DelayedPopupTask delayedPopup;
    /**
     * Bound to the main looper, so DelayedPopupTask runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void log(String msg) {
    }

    private void tryShowPopup() {
        // The task can outlive a stop that consumed the skip. In that case the popup is dropped.
        if (!((BaseApplication) getApplication()).isSkipPending()) {
            log("show RateDialog or show interstitial Ad canceled because activity stopped ");
            return;
        }
        showRateDialog();
    }

    protected void showRateDialog() {
        RateHelper.showRateDialogIfNeeded(new WeakReference<Context>(this));
    }

    protected void showAd() {
        AdManager.getInstance().showInterstitial(this);
    }

    public void onPopupAllowed() {
    }

    /**
     * Default of null. Subclasses return a layout to hand to showInterstitialIfDue.
     */
    protected RelativeLayout getAdContainer() {
        return null;
    }

    /**
     * Set by onActivityResult and cleared at the end of every onStart that sees a BaseApplication,
     * so it affects at most one start.
     */
    private boolean activityResultReturned = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityResultReturned = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getApplication() instanceof BaseApplication) {
            final BaseApplication app = (BaseApplication) getApplication();
            // The skip is marked pending before any popup is scheduled. onStop and tryShowPopup
            // test that mark later.
            app.markSkipPending();
            boolean skipped = app.isSkipped();
            // 已有 AdPending 时，无需再次加载广告
            if (!activityResultReturned && !app.isAdPending()) {
                AdManager.getInstance().showInterstitialIfDue(this, getAdContainer());
            }

            // Checked again after the interstitial request, so a pending ad calls the
            // onPopupAllowed hook before clearAdPending wipes the flag.
            if (app.isAdPending()) {
                onPopupAllowed();
            }
            app.clearAdPending();
            if (activityResultReturned) {
                app.resetAdState();
            } else if (skipped) {
                log("planB try to delay popup rate or ad ");
                // Removes any earlier task so that repeated starts leave only one popup scheduled.
                if (delayedPopup != null) {
                    handler.removeCallbacks(delayedPopup);
                }
                delayedPopup = new DelayedPopupTask();
                handler.postDelayed(delayedPopup, 1500L);
            }
            activityResultReturned = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getApplication() instanceof BaseApplication) {
            final BaseApplication app = (BaseApplication) getApplication();
            if (app.isSkipPending()) {
                log("planB last topMostActivityStopped try to reset delay runnable");
                app.markSkipConsumed();
                if (delayedPopup != null) {
                    handler.removeCallbacks(delayedPopup);
                    delayedPopup = null;
                }
            }
        }
    }

    private final class DelayedPopupTask implements Runnable {

        @Override
        public void run() {
            if (getApplication() != null && getApplication() instanceof BaseApplication) {
                tryShowPopup();
            }
        }
    }
}
