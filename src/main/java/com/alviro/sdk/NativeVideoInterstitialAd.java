/*
 * Loads a video-interstitial native ad through NativeAdProvider using a fixed schema name and
 * keeps the last loaded NativeAd. On show, it checks the ad's image URL and VAST video before
 * passing both to the ad activity. Load results and presenter screen events are relayed to a
 * single Listener. A depth counter turns nested present and dismiss callbacks into one present
 * event and one dismiss event. Calls go loadAd, wait for onAdLoad, then show. After the final
 * dismiss the stored ad is dropped, so isReady is false until another load completes.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class NativeVideoInterstitialAd {

    /**
     * The schema name is sent to the provider; the two field keys are read from the loaded ad in
     * show.
     */
    static final String SCHEMA_NAME = "video_int";
    static final String SCHEMA_IMAGE_URL = "image";
    static final String SCHEMA_VIDEO_VAST = "video";

    private boolean debug;
    private Listener listener;

    private NativeAd loadedNativeAd;

    /**
     * Number of screens currently presented through the presenter; 0 means nothing is showing.
     */
    private int screenDepth;

    private NativeAdProvider nativeAdProvider;
    private AdActivityPresenter adActivityPresenter;

    public NativeVideoInterstitialAd(Context context, String siteToken) {
        nativeAdProvider = new NativeAdProvider(context, siteToken, SCHEMA_NAME);
        nativeAdProvider.setListener(createNativeAdLoadListener());
        adActivityPresenter = new AdActivityPresenter(context);
        adActivityPresenter.setListener(createAdActivityPresenterListener());
    }

    private NativeAdLoadListener createNativeAdLoadListener() {
        return new NativeAdLoadListener() {
            @Override
            public void onAdLoad(NativeAd nativeAd) {
                // A later successful load replaces any ad kept from an earlier one.
                loadedNativeAd = nativeAd;
                if (listener != null) {
                    listener.onAdLoad(NativeVideoInterstitialAd.this);
                }
            }

            @Override
            public void onAdFailedToLoad() {
                // A failed load leaves any previously loaded ad in place, so isReady can stay
                // true.
                if (listener != null) {
                    listener.onAdLoadFailed(NativeVideoInterstitialAd.this);
                }
            }
        };
    }

    private AdActivityPresenter.Listener createAdActivityPresenterListener() {
        return new AdActivityPresenter.Listener() {
            @Override
            public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // Only the first present is reported. Going from depth 0 to 1 notifies the
                // listener; a nested present taking depth 1 to 2 is silent.
                if (screenDepth == 0 && listener != null) {
                    listener.onAdPresentScreen(NativeVideoInterstitialAd.this);
                }
                screenDepth++;
            }

            @Override
            public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {

            }

            @Override
            public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // Mirrors the counter above. Dismissing from depth 2 to 1 is silent; going from 1
                // to 0 reports the dismissal and clears the ad, so isReady turns false.
                screenDepth--;
                if (screenDepth == 0) {
                    loadedNativeAd = null;
                    if (listener != null) {
                        listener.onAdDismissScreen(NativeVideoInterstitialAd.this);
                    }
                }
            }

            @Override
            public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // Leaving the application also counts as a click, reported right after
                // onAdLeaveApplication.
                if (listener != null) {
                    listener.onAdLeaveApplication(NativeVideoInterstitialAd.this);
                    listener.onAdClick(NativeVideoInterstitialAd.this);
                }
            }

            @Override
            public void onCustomNotification(AdActivityPresenter sender, String type, String data) {

            }
        };
    }

    /**
     * Returns true only when an ad is loaded, no screen is showing, and the image URL, VAST XML
     * and playlist item all pass their checks. Each failed check logs, sets result to false and
     * skips the later checks. A failed check leaves the loaded ad in place, so isReady stays true.
     */
    public boolean show() {
        boolean result = isReady();

        if (result) {
            if (!adActivityPresenter.isShowing()) {
                Bundle parameters = new Bundle();

                //Validate image url
                String imageUrl = loadedNativeAd.getString(SCHEMA_IMAGE_URL);
                // isNetworkUrl accepts only http and https URLs, so a null or empty field also
                // fails here.
                if (!URLUtil.isNetworkUrl(imageUrl)) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Image url is invalid. imageUrl: " + imageUrl);
                    }
                    result = false;
                }

                VideoPlayerPlaylistItem playlistItem = null;
                if (result) {
                    //Validate vast
                    String vastXml = loadedNativeAd.getString(SCHEMA_VIDEO_VAST);
                    VAST vast = null;
                    // A parse error, an I/O error and a missing field all end the same way: result
                    // false and no playlist item.
                    if (vastXml != null) {
                        try {
                            vast = VASTXMLParser.createVastFromXml(vastXml);
                        } catch (XmlPullParserException ex) {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Failed to parse video vast.", ex);
                            }
                            result = false;
                        } catch (IOException ex) {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Failed to parse video vast.", ex);
                            }
                            result = false;
                        }
                    } else {
                        if (Logger.isLoggable(Log.ERROR)) {
                            Logger.e(this, "Native ad 'video' field is missing.");
                        }
                        result = false;
                    }

                    if (result) {
                        // With a parsed VAST, the creator returns either a playlist item or error
                        // details. When an error URL is present it is sent the error code before
                        // show gives up.
                        VASTPlaylistCreator.Result vastPlaylistCreatorResult = VASTPlaylistCreator.createPlaylistItem(vast, true);
                        if (vastPlaylistCreatorResult.playlistItem != null) {
                            playlistItem = vastPlaylistCreatorResult.playlistItem;
                        } else {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Invalid vast.");
                            }
                            if (vastPlaylistCreatorResult.errorUrl != null) {
                                VASTUtils.sendVastError(vastPlaylistCreatorResult.errorUrl, vastPlaylistCreatorResult.errorCode);
                            }
                            result = false;
                        }
                    }
                }

                if (result) {
                    // The ad and the playlist item reach the activity as parcelables inside the
                    // command bundle.
                    parameters.putParcelable(AdActivityShowNativeVideoInterstitial.INTENT_EXTRA_NATIVE_AD, loadedNativeAd);
                    parameters.putParcelable(AdActivityShowNativeVideoInterstitial.INTENT_EXTRA_VIDEO_PLAYLIST_ITEM, playlistItem);

                    adActivityPresenter.show(AdActivity.COMMAND_SHOW_NATIVE_VIDEO_INTERSTITIAL, parameters, AdCreativeView.Listener.Reason.SHOW_INTERSTITIAL);
                }

            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Can't show ad, because it is already being shown.");
                }
                result = false;
            }
        }

        return result;
    }

    public void loadAd() {
        // The outcome arrives later through the load listener set in the constructor, not as a
        // return value.
        nativeAdProvider.loadAd();
    }

    public boolean isLoading() {
        return nativeAdProvider.isLoading();
    }

    public void stopLoading() {
        nativeAdProvider.stopLoading();
    }

    /**
     * True from a successful load until the last screen is dismissed. It does not promise that
     * show will succeed, because validation runs only in show.
     */
    public boolean isReady() {
        return loadedNativeAd != null;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debugEnabled) {
        this.debug = debugEnabled;
        // The flag is stored here and also forwarded to the provider.
        nativeAdProvider.setDebug(debugEnabled);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onAdLoad(NativeVideoInterstitialAd ad);

        void onAdLoadFailed(NativeVideoInterstitialAd ad);

        void onAdPresentScreen(NativeVideoInterstitialAd ad);

        void onAdDismissScreen(NativeVideoInterstitialAd ad);

        void onAdLeaveApplication(NativeVideoInterstitialAd ad);

        void onAdClick(NativeVideoInterstitialAd ad);
    }
}
