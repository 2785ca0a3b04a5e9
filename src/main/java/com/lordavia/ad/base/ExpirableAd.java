/*
 * Tracks whether an ad is loaded and how long ago its load was recorded, with a limit of two loads
 * by default. When expiry is enabled, a load counts as expired 30 seconds after recordLoadTime.
 */
package com.lordavia.ad.base;

public abstract class ExpirableAd extends PrioritizedAd {
    protected int maxLoads = 2;
    private int loadCount = 0;
    protected boolean loaded = false;

    private boolean expiryEnabled = false;
    private long expiryMillis = 30000;
    private long loadTimestamp = 0;

    public void setMaxLoads(int maxLoads) {
        this.maxLoads = maxLoads;
    }

    public void setExpiryEnabled(boolean expiryEnabled) {
        this.expiryEnabled = expiryEnabled;
    }

    protected boolean isLoaded() {
        return loaded;
    }

    /**
     * 加载后记下加载时间
     */
    protected void recordLoadTime() {
        loadTimestamp = System.currentTimeMillis();
    }

    /**
     * 未启用过期机制时总视为过期
     */
    protected boolean isExpired () {
        // The comparison is strict: for an ad loaded at time t, it is still fresh at t + 30000 ms
        // and expired at t + 30001 ms. Before any load is recorded the timestamp is 0, so a check
        // with expiry enabled reports expired.
        return !expiryEnabled || System.currentTimeMillis() - loadTimestamp > expiryMillis;
    }

    protected void markUnloaded() {
        loaded = false;
    }

    protected int getLoadCount() {
        return loadCount;
    }
}
