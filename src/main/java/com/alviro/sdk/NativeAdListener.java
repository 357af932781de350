package com.alviro.sdk;

/**
 * Receives the events of a shown {@link NativeAd}.
 */
public interface NativeAdListener {

    void onAdImpression(NativeAd ad);

    void onAdPresentScreen(NativeAd ad);

    void onAdDismissScreen(NativeAd ad);

    void onAdLeaveApplication(NativeAd ad);

    void onAdClick(NativeAd ad);
}
