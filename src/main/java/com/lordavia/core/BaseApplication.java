/*
 * Application base that receives ads configuration and tracks returns from the background. Loaded
 * configs go to AdManager, and local loads also send a broadcast; an expired config triggers a
 * remote fetch whose result comes back through the same callback with remote=true. An inner
 * lifecycle callback counts started activities and sets the pending flag when the first activity
 * starts after all had stopped.
 */
package com.lordavia.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategyHelper;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.ad.util.AdLog;

public class BaseApplication extends MultiDexApplication implements AdStrategyHelper.ConfigListener {
    private boolean adPending = false;
    private boolean autoLoadEnabled = true;
    private boolean adShownOnce = false;
    private boolean fromBackground =false;
    private boolean adSkipPending = false;
    private boolean adSkipped = false;
    private ActivityLifecycleTracker lifecycleTracker;

    private void markAdPending() {
        adPending = true;
    }

    @Override
    public void onConfigExpired() {
        // This application becomes the listener for the fetch because it implements
        // ConfigListener.
        AdStrategyHelper.loadConfig(this);
    }

    @Override
    public void onConfigLoaded(AdsConfig config, boolean remote) {
        AdLog.info("AdBaseApplication", "onConfigurationLoaded,remote:" + remote);
        AdManager.getInstance().setAdsConfig(config);
        // Only local deliveries are broadcast; a remote refresh just replaces the config held by
        // AdManager.
        if (!remote) {
            Intent intent = new Intent("com.lordavia.ad.action.configuration.load");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent);
        }
    }

    public void setAutoLoadEnabled(boolean autoLoadEnabled) {
        this.autoLoadEnabled = autoLoadEnabled;
    }

    public boolean isAdPending() {
        return adPending;
    }

    public void clearAdPending() {
        adPending = false;
    }

    public void markFromBackground(){
        fromBackground = true;
    }

    public boolean isFromBackground(){
        return fromBackground;
    }

    public  void clearFromBackground(){
        fromBackground = false;
    }

    public void markSkipPending(){
        adSkipPending = true;
    }

    public void markSkipConsumed(){
        adSkipPending = false;
        adSkipped = true;
    }

    public boolean isSkipPending(){
        return adSkipPending;
    }

    public boolean isSkipped(){
        return adSkipped;
    }

    /**
     * Clears the skip, background and shown flags but leaves adPending as it is.
     */
    public void resetAdState(){
        AdLog.info("AdBaseApplication","ad base application reset- skip for some activity");
        adSkipPending = false;
        fromBackground = false;
        adSkipped = false;
        adShownOnce = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AdManager.getInstance().setEventListener(new AdManager.AdEventListener() {});

        // 初始化并注册Activity生命周期追踪器
        lifecycleTracker = new ActivityLifecycleTracker();
        registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    /**
     * 统计已启动的 Activity 数量，判断应用是否从后台返回前台。
     */
    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Number of activities between onStart and onStop; 0 means none is visible.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (count 1), the user leaves and A stops (0, marked from
            // background), then A starts again at 0, so an ad is marked pending and the flag is
            // cleared. The first launch never marks pending because the flag starts false.
            if (startedCount == 0) {
                if(isFromBackground()) {
                    markAdPending();
                }
                clearFromBackground();
            }
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            // Switching between activities does not reach 0 here, because the next activity starts
            // before the previous one stops.
            if (startedCount == 0) {
                markFromBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    @Override
    public void onTerminate() {
        if (lifecycleTracker != null) {
            unregisterActivityLifecycleCallbacks(lifecycleTracker);
        }
        super.onTerminate();
    }
}
