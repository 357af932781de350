// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads.mediation;

import android.app.Activity;

/**
 * An adapter that loads and shows interstitials for the mediation.
 */
public interface MediationInterstitialAdapter<E extends NetworkExtras, S extends MediationServerParameters> {

    void requestInterstitialAd(MediationInterstitialListener listener, Activity activity,
                               S serverParameters, MediationAdRequest mediationAdRequest, E extras);

    void showInterstitial();

    void destroy();

    Class<E> getAdditionalParametersType();

    Class<S> getServerParametersType();
}
