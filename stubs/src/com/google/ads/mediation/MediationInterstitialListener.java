// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads.mediation;

import com.google.ads.AdRequest;

/**
 * What an interstitial adapter tells the mediation.
 */
public interface MediationInterstitialListener {

    void onReceivedAd(MediationInterstitialAdapter<?, ?> adapter);

    void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> adapter, AdRequest.ErrorCode error);

    void onPresentScreen(MediationInterstitialAdapter<?, ?> adapter);

    void onLeaveApplication(MediationInterstitialAdapter<?, ?> adapter);

    void onDismissScreen(MediationInterstitialAdapter<?, ?> adapter);
}
