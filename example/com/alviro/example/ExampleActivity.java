/*
 * Builds the example screen in onCreate: it wires five SDK ads and two adapter requests, and each
 * gets a listener that prints its callbacks to standard output. Each load call only starts the
 * work, and results arrive later through the listeners. Those listeners show the interstitials and
 * add the adapter's banner to the example_root layout. The ads are held in package-private fields
 * so that the listeners, and other code in this package, can reach them after onCreate returns.
 * The views must be looked up after setContentView, because before it the layout holds none of
 * them.
 */
package com.alviro.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.alviro.adapter.AlviRoAdapter;
import com.alviro.adapter.AlviRoExtras;
import com.alviro.adapter.AlviRoServerParameters;
import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;
import com.alviro.sdk.InterstitialAd;
import com.alviro.sdk.NativeAdView;
import com.alviro.sdk.NativeVideoInterstitialAd;
import com.alviro.sdk.R;
import com.alviro.sdk.VideoAdView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;

import java.util.Collections;
import java.util.Map;

/**
 * The publisher app's screen: a banner, a native ad (template layout native_app) and a video
 * declared in its layout; an interstitial and a native video interstitial shown once loaded; and
 * AlviRoAdapter driven as AdMob's mediation drives it (a 320x50 banner added to the screen, an
 * interstitial shown once received).
 */
public class ExampleActivity extends Activity {

    /**
     * Package-private so that code in this package can reach the banner's creative once the
     * activity is set up.
     */
    AdView banner;
    /**
     * Created with the activity, so it exists before onCreate sends both requests to it; one
     * instance serves the banner request and the interstitial request.
     */
    final AlviRoAdapter adapter = new AlviRoAdapter();
    NativeAdView nativeAd;
    InterstitialAd interstitial;
    VideoAdView video;
    NativeVideoInterstitialAd nativeVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById below, since those lookups would otherwise return null
        // and the following setListener calls would throw.
        setContentView(R.layout.example_activity);
        banner = (AdView) findViewById(R.id.banner);
        // The listener is attached before loadAd, so the outcome of this load has a receiver.
        banner.setListener(new PrintingAdListener("banner"));
        banner.loadAd();

        // The same site token is used for the native video interstitial and for the mediation
        // parameters below.
        interstitial = new InterstitialAd(this, "example-site");
        // An anonymous subclass keeps the printing from PrintingAdListener and adds showing on
        // load.
        interstitial.setListener(new PrintingAdListener("interstitial") {
            @Override
            public void onAdLoad(Ad ad) {
                // super runs first so the load is printed before show() is called.
                super.onAdLoad(ad);
                // This refers to the field; it was assigned before setListener, so the field is
                // set by the time the callback runs.
                interstitial.show();
            }
        });
        interstitial.loadAd();

        nativeAd = (NativeAdView) findViewById(R.id.native_ad);
        nativeAd.setListener(new PrintingNativeAdViewListener());
        nativeAd.loadAd();

        video = (VideoAdView) findViewById(R.id.video);
        // Only the two view-state callbacks are listened to here; this code makes no load call for
        // the video.
        video.setListener(new VideoAdView.Listener() {
            public void onVideoAdFullscreenModeChanged(VideoAdView sender, boolean fullscreen, boolean fromUser) {
                System.out.println("video: onVideoAdFullscreenModeChanged " + fullscreen + " " + fromUser);
            }

            public void onVideoAdControlsVisibilityChanged(VideoAdView sender, boolean visible) {
                System.out.println("video: onVideoAdControlsVisibilityChanged " + visible);
            }
        });
        // This ad is shown from PrintingNativeVideoListener.onAdLoad, not from here.
        nativeVideo = new NativeVideoInterstitialAd(this, "example-site");
        nativeVideo.setListener(new PrintingNativeVideoListener());
        nativeVideo.loadAd();

        // Mediation's part: its "SiteToken" server parameter fills pubId, then it asks the adapter.
        Map<String, String> serverParameters = Collections.singletonMap("SiteToken", "example-site");
        AlviRoServerParameters parameters = new AlviRoServerParameters();
        // A lookup of "SiteToken" in the immutable one-entry map yields "example-site"; a key
        // missing from the map would leave pubId null.
        parameters.pubId = serverParameters.get("SiteToken");
        // One listener serves both requests, because MediationListener implements both listener
        // interfaces and overloads each callback by adapter type.
        MediationListener listener = new MediationListener();
        // The empty MediationAdRequest and AlviRoExtras add nothing to the request; only the site
        // token and the 320x50 size reach the adapter.
        adapter.requestBannerAd(listener, this, parameters, new AdSize(320, 50), new MediationAdRequest(), new AlviRoExtras());
        adapter.requestInterstitialAd(listener, this, parameters, new MediationAdRequest(), new AlviRoExtras());
    }

    /** Prints what the adapter tells the mediation; shows its banner and its interstitial. */
    class MediationListener implements MediationBannerListener, MediationInterstitialListener {
        /**
         * Java overload resolution picks this method when the adapter passes itself as a
         * MediationBannerAdapter; its banner view is added to the root layout only on success.
         */
        public void onReceivedAd(MediationBannerAdapter<?, ?> a) {
            System.out.println("adapter banner: onReceivedAd");
            ((ViewGroup) findViewById(R.id.example_root)).addView(a.getBannerView());
        }
        public void onFailedToReceiveAd(MediationBannerAdapter<?, ?> a, AdRequest.ErrorCode e) { System.out.println("adapter banner: onFailedToReceiveAd " + e); }
        public void onClick(MediationBannerAdapter<?, ?> a) { System.out.println("adapter banner: onClick"); }
        public void onPresentScreen(MediationBannerAdapter<?, ?> a) { System.out.println("adapter banner: onPresentScreen"); }
        public void onLeaveApplication(MediationBannerAdapter<?, ?> a) { System.out.println("adapter banner: onLeaveApplication"); }
        public void onDismissScreen(MediationBannerAdapter<?, ?> a) { System.out.println("adapter banner: onDismissScreen"); }
        /**
         * This overload is the interstitial counterpart; the interstitial is shown as soon as it
         * is received.
         */
        public void onReceivedAd(MediationInterstitialAdapter<?, ?> a) {
            System.out.println("adapter interstitial: onReceivedAd");
            a.showInterstitial();
        }
        public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> a, AdRequest.ErrorCode e) { System.out.println("adapter interstitial: onFailedToReceiveAd " + e); }
        public void onPresentScreen(MediationInterstitialAdapter<?, ?> a) { System.out.println("adapter interstitial: onPresentScreen"); }
        public void onLeaveApplication(MediationInterstitialAdapter<?, ?> a) { System.out.println("adapter interstitial: onLeaveApplication"); }
        public void onDismissScreen(MediationInterstitialAdapter<?, ?> a) { System.out.println("adapter interstitial: onDismissScreen"); }
    }

    /** Prints each callback of the native ad view. */
    static class PrintingNativeAdViewListener implements NativeAdView.Listener {
        /**
         * These methods only print; none of them acts on the ad.
         */
        public void onAdLoad(NativeAdView view) { System.out.println("native: onAdLoad"); }
        public void onAdFailedToLoad(NativeAdView view) { System.out.println("native: onAdFailedToLoad"); }
        public void onAdImpression(NativeAdView view) { System.out.println("native: onAdImpression"); }
        public void onAdPresentScreen(NativeAdView view) { System.out.println("native: onAdPresentScreen"); }
        public void onAdDismissScreen(NativeAdView view) { System.out.println("native: onAdDismissScreen"); }
        public void onAdLeaveApplication(NativeAdView view) { System.out.println("native: onAdLeaveApplication"); }
        public void onAdClick(NativeAdView view) { System.out.println("native: onAdClick"); }
    }

    /** Prints each callback of the native video interstitial and shows it once loaded. */
    static class PrintingNativeVideoListener implements NativeVideoInterstitialAd.Listener {
        public void onAdLoad(NativeVideoInterstitialAd ad) {
            // show() is called while the string is being built, so it runs on every load and its
            // return value is what gets printed.
            System.out.println("nativeVideo: onAdLoad, show() " + ad.show());
        }

        public void onAdLoadFailed(NativeVideoInterstitialAd ad) {
            System.out.println("nativeVideo: onAdLoadFailed");
        }

        public void onAdPresentScreen(NativeVideoInterstitialAd ad) {
            System.out.println("nativeVideo: onAdPresentScreen");
        }

        public void onAdDismissScreen(NativeVideoInterstitialAd ad) {
            System.out.println("nativeVideo: onAdDismissScreen");
        }

        public void onAdLeaveApplication(NativeVideoInterstitialAd ad) {
            System.out.println("nativeVideo: onAdLeaveApplication");
        }

        public void onAdClick(NativeVideoInterstitialAd ad) {
            System.out.println("nativeVideo: onAdClick");
        }
    }

    /** Prints each callback of an ad. */
    static class PrintingAdListener implements AdListener {
        /**
         * The prefix tells apart the lines of the banner and the interstitial, which share this
         * class.
         */
        private final String name;

        PrintingAdListener(String name) {
            this.name = name;
        }

        /**
         * Each override prints the listener's name followed by the callback name, for example
         * "banner: onAdLoad".
         */
        @Override
        public void onAdLoad(Ad ad) {
            System.out.println(name + ": onAdLoad");
        }

        @Override
        public void onAdFailedToLoad(Ad ad) {
            System.out.println(name + ": onAdFailedToLoad");
        }

        @Override
        public void onAdClick(Ad ad) {
            System.out.println(name + ": onAdClick");
        }

        @Override
        public void onAdPresentScreen(Ad ad) {
            System.out.println(name + ": onAdPresentScreen");
        }

        @Override
        public void onAdLeaveApplication(Ad ad) {
            System.out.println(name + ": onAdLeaveApplication");
        }

        @Override
        public void onAdDismissScreen(Ad ad) {
            System.out.println(name + ": onAdDismissScreen");
        }
    }
}
