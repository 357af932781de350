// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads.mediation;

import com.google.ads.AdRequest;

/**
 * What a banner adapter tells the mediation.
 */
public interface MediationBannerListener {

    void onReceivedAd(MediationBannerAdapter<?, ?> adapter);

    void onFailedToReceiveAd(MediationBannerAdapter<?, ?> adapter, AdRequest.ErrorCode error);

    void onClick(MediationBannerAdapter<?, ?> adapter);

    void onPresentScreen(MediationBannerAdapter<?, ?> adapter);

    void onLeaveApplication(MediationBannerAdapter<?, ?> adapter);

    void onDismissScreen(MediationBannerAdapter<?, ?> adapter);
}
