/*
 * Bridges AdMob mediation to the AlviRo SDK for both banners and interstitials. Each request
 * builds a fresh SDK ad from the site token in the server parameters. It attaches a listener that
 * turns SDK events into calls on the mediation listener, then starts loading. The last banner and
 * interstitial built are kept in fields so getBannerView and showInterstitial can reach them, and
 * destroy only drops those references.
 */
package com.alviro.adapter;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;
import com.alviro.sdk.InterstitialAd;

/**
 * The {@link AlviRoAdapter} class is used to show AlviRo ads for AdMob
 * mediation.
 */
public final class AlviRoAdapter implements
		MediationBannerAdapter<AlviRoExtras, AlviRoServerParameters>,
		MediationInterstitialAdapter<AlviRoExtras, AlviRoServerParameters> {

	/**
	 * Set by requestBannerAd and returned by getBannerView; it is null before the first banner
	 * request and after destroy.
	 */
	AdView adView;

	/**
	 * Set by requestInterstitialAd and used by showInterstitial, so a show call must come after a
	 * request.
	 */
	InterstitialAd interstitial;

	@Override
	public Class<AlviRoExtras> getAdditionalParametersType() {
		return AlviRoExtras.class;
	}

	@Override
	public Class<AlviRoServerParameters> getServerParametersType() {
		return AlviRoServerParameters.class;
	}

	@Override
	public void requestBannerAd(final MediationBannerListener listener,
			Activity activity, AlviRoServerParameters serverParameters,
			AdSize adSize, MediationAdRequest mediationAdRequest,
			AlviRoExtras adapterExtras) {

		// Copies the mediation size's width and height into the SDK's own size type, so a 320x50
		// request yields an SDK size of 320 by 50.
		com.alviro.sdk.AdSize myAdSize = new com.alviro.sdk.AdSize(
				adSize.getWidth(), adSize.getHeight());

		adView = new AdView(activity, serverParameters.pubId, myAdSize);
		// The listener is attached before loadAd so no load result is missed. Each callback checks
		// the mediation listener for null and passes this adapter, not the SDK ad, as the source.
		adView.setListener(new AdListener() {

			@Override
			public void onAdLoad(Ad ad) {
				if (listener != null) {
					listener.onReceivedAd(AlviRoAdapter.this);
				}
			}

			@Override
			public void onAdFailedToLoad(Ad ad) {
				if (listener != null) {
					// Every SDK load failure is reported as NO_FILL, since the SDK callback
					// carries no error cause.
					listener.onFailedToReceiveAd(AlviRoAdapter.this,
							AdRequest.ErrorCode.NO_FILL);
				}
			}

			@Override
			public void onAdClick(Ad ad) {
				if (listener != null) {
					listener.onClick(AlviRoAdapter.this);
				}
			}

			@Override
			public void onAdPresentScreen(Ad ad) {
				if (listener != null) {
					listener.onPresentScreen(AlviRoAdapter.this);
				}
			}

			@Override
			public void onAdLeaveApplication(Ad ad) {
				if (listener != null) {
					listener.onLeaveApplication(AlviRoAdapter.this);
				}
			}

			@Override
			public void onAdDismissScreen(Ad ad) {
				if (listener != null) {
					listener.onDismissScreen(AlviRoAdapter.this);
				}
			}
		});
		adView.loadAd();
	}

	@Override
	public void requestInterstitialAd(
			final MediationInterstitialListener listener, Activity activity,
			AlviRoServerParameters serverParameters,
			MediationAdRequest mediationAdRequest, AlviRoExtras adapterExtras) {

		// Interstitials are built from the site token alone; unlike banners, no size is passed.
		interstitial = new InterstitialAd(activity, serverParameters.pubId);
		interstitial.setListener(new AdListener() {

			@Override
			public void onAdLoad(Ad ad) {
				if (listener != null) {
					listener.onReceivedAd(AlviRoAdapter.this);
				}
			}

			@Override
			public void onAdFailedToLoad(Ad ad) {
				if (listener != null) {
					listener.onFailedToReceiveAd(AlviRoAdapter.this,
							AdRequest.ErrorCode.NO_FILL);
				}
			}

			@Override
			public void onAdClick(Ad ad) {
			}

			@Override
			public void onAdPresentScreen(Ad ad) {
				if (listener != null) {
					listener.onPresentScreen(AlviRoAdapter.this);
				}
			}

			@Override
			public void onAdLeaveApplication(Ad ad) {
				if (listener != null) {
					listener.onLeaveApplication(AlviRoAdapter.this);
				}
			}

			@Override
			public void onAdDismissScreen(Ad ad) {
				if (listener != null) {
					listener.onDismissScreen(AlviRoAdapter.this);
				}
			}
		});
		interstitial.loadAd();
	}

	@Override
	public void showInterstitial() {
		interstitial.show();
	}

	/**
	 * Only clears the two references, so getBannerView returns null afterwards.
	 */
	@Override
	public void destroy() {
		adView = null;
		interstitial = null;
	}

	@Override
	public View getBannerView() {
		return adView;
	}
}
