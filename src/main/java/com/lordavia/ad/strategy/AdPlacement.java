/*
 * Pairs an ad position name with the AdStrategy that governs it, filled by Gson from each entry of
 * the config's ads list.
 */
package com.lordavia.ad.strategy;

public class AdPlacement {
    private String position;
    private AdStrategy strategy;

    public String getPosition() {
        return position;
    }

    public AdStrategy getStrategy() {
        return strategy;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setStrategy(AdStrategy strategy) {
        this.strategy = strategy;
    }
}
