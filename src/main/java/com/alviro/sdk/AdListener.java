package com.alviro.sdk;

/**
 * Receives the events of an {@link Ad}: {@link AdView} or {@link InterstitialAd}.
 */
public interface AdListener {

	void onAdLoad(Ad ad);

	void onAdFailedToLoad(Ad ad);

	void onAdClick(Ad ad);

	void onAdPresentScreen(Ad ad);

	void onAdLeaveApplication(Ad ad);

	void onAdDismissScreen(Ad ad);

}
