package com.alviro.example;

import android.app.Activity;
import android.os.Bundle;

import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;
import com.alviro.sdk.NativeVideoInterstitialAd;
import com.alviro.sdk.R;
import com.alviro.sdk.VideoAdView;

/**
 * The publisher app's screen: a banner and a video declared in its layout, and a native video
 * interstitial shown once loaded.
 */
public class ExampleActivity extends Activity {

    AdView banner;
    VideoAdView video;
    NativeVideoInterstitialAd nativeVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        banner = (AdView) findViewById(R.id.banner);
        banner.setListener(new PrintingAdListener("banner"));
        banner.loadAd();
        video = (VideoAdView) findViewById(R.id.video);
        video.setListener(new VideoAdView.Listener() {
            public void onVideoAdFullscreenModeChanged(VideoAdView sender, boolean fullscreen, boolean fromUser) {
                System.out.println("video: onVideoAdFullscreenModeChanged " + fullscreen + " " + fromUser);
            }

            public void onVideoAdControlsVisibilityChanged(VideoAdView sender, boolean visible) {
                System.out.println("video: onVideoAdControlsVisibilityChanged " + visible);
            }
        });
        nativeVideo = new NativeVideoInterstitialAd(this, "example-site");
        nativeVideo.setListener(new PrintingNativeVideoListener());
        nativeVideo.loadAd();
    }

    /** Prints each callback of the native video interstitial and shows it once loaded. */
    static class PrintingNativeVideoListener implements NativeVideoInterstitialAd.Listener {
        public void onAdLoad(NativeVideoInterstitialAd ad) {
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
        private final String name;

        PrintingAdListener(String name) {
            this.name = name;
        }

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
