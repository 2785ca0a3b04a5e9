/*
 * Converts a config update interval into hours for the expiry check in AdStrategyHelper.
 */
package com.lordavia.ad.strategy;

public class AdUpdateCycle {
    public static final String UNIT_HOUR = "hour";
    public static final String UNIT_DAY = "day";
    public static final String UNIT_MONTH = "month";
    private float value;
    private String unit;

    /**
     * Days multiply by 24 and months count as 30 days, so 2 months is 1440 hours; any other or
     * missing unit is read as hours.
     */
    public float getHours() {
        if (UNIT_DAY.equals(unit)) {
            return value * 24;
        } else if (UNIT_MONTH.equals(unit)) {
            return value * 24 * 30;
        } else {
            return value;
        }
    }

    public String getUnit() {
        return unit;
    }

    public float getValue() {
        return value;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
