/*
 * Lazily created single instance holding banner and float ad switches. isBannerEnabled and the two
 * channel checks ask AdManager and AdSettings on every call, so their answers follow those
 * objects. The four remaining flags start false and the class has no setters, so they stay false.
 */
package com.lordavia.core.config;

import com.lordavia.ad.AdManager;
import com.lordavia.core.market.AdSettings;

/**
 * 应用的广告位开关；与 AdSettings、AdManager 重复的开关直接读取它们
 */
public class AppConfig {
    private static AppConfig instance;

    private boolean fixedBannerHeight = false;
    private boolean bannerPinned = false;
    private boolean bannerUnclosable = false;
    private boolean floatAdEnabled = false;

    public static AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    public boolean isBannerEnabled() {
        return AdManager.getInstance().isAdsEnabled();
    }

    public boolean isTuiaEnabled() {
        return AdSettings.getInstance().isTuiaChannel();
    }

    public boolean isFacebookAdEnabled() {
        return AdSettings.getInstance().isFacebookChannel();
    }

    public boolean isFixedBannerHeight() {
        return fixedBannerHeight;
    }

    public boolean isBannerPinned() {
        return bannerPinned;
    }

    public boolean isBannerUnclosable() {
        return bannerUnclosable;
    }

    /**
     * Inverse of isBannerUnclosable, so it reads true while that flag keeps its default.
     */
    public boolean isBannerClosable() {
        return !bannerUnclosable;
    }

    public boolean isFloatAdEnabled() {
        return floatAdEnabled;
    }
}
