// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads.mediation;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdSize;

/**
 * An adapter that loads banners for the mediation.
 */
public interface MediationBannerAdapter<E extends NetworkExtras, S extends MediationServerParameters> {

    void requestBannerAd(MediationBannerListener listener, Activity activity, S serverParameters,
                         AdSize adSize, MediationAdRequest mediationAdRequest, E extras);

    View getBannerView();

    void destroy();

    Class<E> getAdditionalParametersType();

    Class<S> getServerParametersType();
}
