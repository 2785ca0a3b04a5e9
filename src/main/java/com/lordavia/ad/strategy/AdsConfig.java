/*
 * Holds the ads configuration that Gson builds from remote or cached JSON, and can build a sample
 * when none loads. AdStrategyHelper passes either one to the ConfigListener and reads its update
 * cycle to decide whether to fetch again.
 */
package com.lordavia.ad.strategy;

import java.util.ArrayList;
import java.util.List;

public class AdsConfig {

    private String packageName;
    private List<String> analysisAds;
    private List<AdPlacement> ads;
    private AdUpdateCycle updateCycle;

    /**
     * Used when no cached or bundled config loads: four placements (splash, banner, native,
     * interstitial), each with show set to true and no update cycle, so the getter's one-day
     * default applies.
     */
    public static AdsConfig getSampleAdConfiguration(String packageName) {
        AdsConfig c = new AdsConfig();
        c.setPackageName(packageName);
        List<AdPlacement> adPlacements = new ArrayList<>();
        {
            AdPlacement adPlacement = new AdPlacement();
            adPlacement.setPosition("splash");
            AdStrategy strategy = new AdStrategy();
            strategy.setShow(true);
            adPlacement.setStrategy(strategy);
            adPlacements.add(adPlacement);
        }
        {
            AdPlacement adPlacement = new AdPlacement();
            adPlacement.setPosition("banner");
            AdStrategy strategy = new AdStrategy();
            strategy.setShow(true);
            adPlacement.setStrategy(strategy);
            adPlacements.add(adPlacement);
        }
        {
            AdPlacement adPlacement = new AdPlacement();
            adPlacement.setPosition("native");
            AdStrategy strategy = new AdStrategy();
            strategy.setShow(true);
            adPlacement.setStrategy(strategy);
            adPlacements.add(adPlacement);
        }
        {
            AdPlacement adPlacement = new AdPlacement();
            adPlacement.setPosition("interstitial");
            AdStrategy strategy = new AdStrategy();
            strategy.setShow(true);
            adPlacement.setStrategy(strategy);
            adPlacements.add(adPlacement);
        }
        c.setAds(adPlacements);
        return c;

    }

    public List<AdPlacement> getAds() {
        return ads;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Creates and stores a one-day cycle when the JSON had none, so this never returns null and
     * callers get 24 hours by default; the default then stays on the object.
     */
    public AdUpdateCycle getUpdateCycle() {
        if (updateCycle == null) {
            updateCycle = new AdUpdateCycle();
            updateCycle.setUnit(AdUpdateCycle.UNIT_DAY);
            updateCycle.setValue(1);
        }
        return updateCycle;
    }

    public void setAds(List<AdPlacement> ads) {
        this.ads = ads;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUpdateCycle(AdUpdateCycle updateCycle) {
        this.updateCycle = updateCycle;
    }
}
