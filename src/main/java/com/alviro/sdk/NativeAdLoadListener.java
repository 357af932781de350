package com.alviro.sdk;

/**
 * Told when a native ad request ends.
 */
public interface NativeAdLoadListener {

    void onAdLoad(NativeAd ad);

    void onAdFailedToLoad();
}
