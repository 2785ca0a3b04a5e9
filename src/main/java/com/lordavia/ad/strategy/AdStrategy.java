/*
 * Per-placement setting with one flag; show is false until set.
 */
package com.lordavia.ad.strategy;

/**
 * 某个广告位的策略，目前只有是否显示
 */
public class AdStrategy {
    private boolean show;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
