/*
 * Adds a priority to an ad, 2 unless setPriority changes it.
 */
package com.lordavia.ad.base;

public abstract class PrioritizedAd extends AdBase {
    private boolean enabled = false;
    /**
     * 广告的优先级
     */
    protected int priority = 2;

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
