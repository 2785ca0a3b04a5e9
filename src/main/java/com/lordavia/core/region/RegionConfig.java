/*
 * Holds a region that defaults to "china" and a fallback region that defaults to "other"; only the
 * region can be read back.
 */
package com.lordavia.core.region;

public class RegionConfig {
    private String region = "china";
    private String fallbackRegion = "other";

    public String getRegion() {
        return region;
    }

    public void setFallbackRegion(String region) {
        this.fallbackRegion = region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
