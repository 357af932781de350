package com.alviro.sdk;

/**
 * Where an ad creative is placed; the MRAID name is what mraid.getPlacementType() answers.
 */
enum AdType {

    INLINE("inline"),
    INTERSTITIAL("interstitial");

    private String mraidName;

    AdType(String mraidName) {
        this.mraidName = mraidName;
    }

    public String getMraidName() {
        return mraidName;
    }
}
