/*
 * Loads one ad creative through an AdLoader and later shows it full-screen in a separate activity
 * through an AdActivityPresenter, forwarding lifecycle events to an AdListener. The loader asks a
 * data source built here for the site token and request parameters on each request, so the current
 * debug and mraid flags and device state are read at request time. A loaded creative waits in
 * loadedAdCreativeView until show() moves it to presentedAdCreativeView and hands it to the
 * activity through the SDK's view depot. When the last screen is dismissed, the view is removed
 * from the depot and released.
 */
package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

public class InterstitialAd implements Ad {

    private static final boolean DEFAULT_MRAID = true;
    private static final boolean DEFAULT_DEBUG = false;

    /**
     * Counts the screens currently opened by the presenter. Present and dismiss events move it up
     * and down, so only the outermost screen produces listener callbacks.
     */
    private int screenDepth;

    private AdLoader loader;
    private AdActivityPresenter adActivityPresenter;
    /**
     * Holds the creative ready to be shown; when non-null, isReady() is true.
     */
    private AdCreativeView loadedAdCreativeView;
    /**
     * Holds the creative currently on screen; when non-null, show() opens nothing new.
     */
    private AdCreativeView presentedAdCreativeView;

    private Context context;
    private String siteToken;
    private boolean mraid;
    private boolean debug;

    private AdListener listener;

    public InterstitialAd(Context context, String siteToken) {
        // SDK.warmUp runs first, before initialize() calls SDK.getInstance().
        SDK.warmUp(context);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Constructing.");
        }
        initialize(context, siteToken, DEFAULT_MRAID, DEFAULT_DEBUG);
    }

    private void initialize(Context context, String siteToken, boolean mraid, boolean debug) {
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        // Comes after the null check because this check calls equals on the token.
        Utils.assertTrue(!siteToken.equals(""), "siteToken cannot be empty");

        SDK.getInstance().gatherAppInfo(context);

        // The loader must exist before setDebug() below, because setDebug() forwards the flag to
        // it.
        loader = new AdLoader(context, SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT, AdType.INTERSTITIAL, createAdRequestDataSource());
        loader.setCallback(createAdLoaderCallback());

        this.context = context;
        this.siteToken = siteToken;

        setDebug(debug);
        setMraid(mraid);

        adActivityPresenter = new AdActivityPresenter(context);
        adActivityPresenter.setListener(createAdActivityPresenterListener());
    }

    private AdLoader.Callback createAdLoaderCallback() {
        return new AdLoader.Callback() {
            @Override
            public void onAdLoaded(AdCreativeView adCreativeView) {
                // A newer creative replaces any earlier one not yet shown; a failed load leaves an
                // earlier creative in place.
                loadedAdCreativeView = adCreativeView;
                if (listener != null) {
                    listener.onAdLoad(InterstitialAd.this);
                }
            }

            @Override
            public void onAdLoadFailed() {
                if (listener != null) {
                    listener.onAdFailedToLoad(InterstitialAd.this);
                }
            }
        };
    }

    private AdRequest.DataSource createAdRequestDataSource() {
        return new AdRequest.DataSource() {

            @Override
            public String getSiteToken(AdRequest adRequest) {
                return siteToken;
            }

            @Override
            public AdRequestParameters getAdRequestParameters(AdRequest adRequest) {
                AppInfo appInfo = SDK.getInstance().getAppInfo();
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

                AdRequestParameters p = new AdRequestParameters();
                p.userAgent = appInfo.getUserAgent();
                // The debug flag drives both the debug and the trace parameters.
                p.debug = debug;
                p.trace = debug;
                p.app = true;
                p.version = "5.3.1";
                p.requester = "android_sdk";
                p.format = "json";
                p.bannerType = AdSize.INTERSTITIAL.toString();
                p.mraid = mraid;
                // Only a strictly wider screen counts as landscape: 1920x1080 gives landscape,
                // while 1080x1920 and a square 1080x1080 give portrait.
                p.deviceOrientation = dm.widthPixels > dm.heightPixels ? "landscape" : "portrait";
                p.deviceWidth = dm.widthPixels;
                p.deviceHeight = dm.heightPixels;
                p.deviceLanguage = Locale.getDefault().getLanguage();
                Location location = SDK.getInstance().getCurrentLocation();
                // Coordinates are sent only when a location is available; otherwise both stay
                // unset.
                if (location != null) {
                    p.lattitude = Double.toString(location.getLatitude());
                    p.longtitude = Double.toString(location.getLongitude());
                }
                p.appName = appInfo.getAppName();
                p.appVersion = appInfo.getAppVersion();
                p.ip = Utils.getLocalIpAddress();
                p.udidMd5 = appInfo.getUdidMd5();
                p.udidSha1 = appInfo.getUdidSha1();
                p.advertisingId = SDK.getInstance().getAdvertisementId(context);
                p.limitAdTracking = SDK.getInstance().getAdvertisingLimitAdTracking(context);
                p.androidApi = Build.VERSION.SDK_INT;
                return p;
            }
        };
    }

    private AdActivityPresenter.Listener createAdActivityPresenterListener() {
        return new AdActivityPresenter.Listener() {
            @Override
            public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // Only the first screen of a nested sequence notifies the listener: depth going
                // from 0 to 1 reports, 1 to 2 does not.
                if (screenDepth == 0) {
                    if (listener != null) {
                        listener.onAdPresentScreen(InterstitialAd.this);
                    }
                }
                ++screenDepth;
            }

            @Override
            public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
            }

            @Override
            public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // When the depth returns to 0, the shown creative is removed from the depot under
                // the same hashCode id used by show(). Its listener is detached and the reference
                // cleared, which lets show() present the next loaded ad.
                --screenDepth;
                if (screenDepth == 0) {
                    int adCreativeViewId = presentedAdCreativeView.hashCode();
                    SDK.getInstance().popAdCreativeViewFromDepot(adCreativeViewId);
                    presentedAdCreativeView.setAdListener(null);
                    presentedAdCreativeView = null;
                    if (listener != null) {
                        listener.onAdDismissScreen(InterstitialAd.this);
                    }
                }
            }

            @Override
            public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // Leaving the application is reported to the listener both as leaving and as a
                // click.
                if (listener != null) {
                    listener.onAdLeaveApplication(InterstitialAd.this);
                    listener.onAdClick(InterstitialAd.this);
                }
            }

            @Override
            public void onCustomNotification(AdActivityPresenter sender, String name, String parameter) {
            }
        };
    }

    public boolean show() {
        boolean isReady = isReady();
        if (isReady) {
            // If a creative is still on screen nothing new is opened; the return value reflects
            // readiness, not whether a screen was opened.
            if (presentedAdCreativeView == null) {
                presentedAdCreativeView = loadedAdCreativeView;

                Bundle parameters = new Bundle();
                int adCreativeViewId = presentedAdCreativeView.hashCode();
                // A view cannot travel in a Bundle, so it is parked in the SDK depot and only its
                // hashCode goes to the activity, as the key to fetch it back.
                SDK.getInstance().pushAdCreativeViewToDepot(adCreativeViewId, presentedAdCreativeView);
                parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID, adCreativeViewId);
                adActivityPresenter.show(AdActivity.COMMAND_SHOW_AD_CREATIVE_VIEW, parameters, AdCreativeView.Listener.Reason.SHOW_INTERSTITIAL);
                // Cleared so that isReady() turns false until another ad loads.
                loadedAdCreativeView = null;
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Can't show ad, because it is already being shown.");
                }
            }
        }
        return isReady;
    }

    @Override
    public void loadAd() {
        loader.load();
    }

    @Override
    public boolean isLoading() {
        return loader.isLoading();
    }

    @Override
    public void stopLoading() {
        loader.stopLoading();
    }

    /**
     * Is the interstitial fully loaded and ready to be shown.
     * 
     * @return is the interstitial fully loaded
     */
    public boolean isReady() {
        return loadedAdCreativeView != null;
    }

    @Override
    public String getSiteToken() {
        return siteToken;
    }

    @Override
    public boolean isMraid() {
        return mraid;
    }

    @Override
    public void setMraid(boolean mraid) {
        this.mraid = mraid;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) {
        // Stored here for the request parameters and also passed on to the loader.
        this.debug = debug;
        loader.setDebug(debug);
    }

    AdCreativeViewContentBuilder.HDSetting getHDSetting() {
        return loader.getHDSetting();
    }

    void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
        loader.setHDSetting(hdSetting);
    }

    @Override
    public AdListener getListener() {
        return this.listener;
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

}
