package com.alviro.example;

import android.app.Activity;
import android.os.Bundle;

import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;
import com.alviro.sdk.NativeAdView;
import com.alviro.sdk.R;

/**
 * The publisher app's screen: a banner and a native ad (template layout native_app) declared in
 * its layout.
 */
public class ExampleActivity extends Activity {

    AdView banner;
    NativeAdView nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        banner = (AdView) findViewById(R.id.banner);
        banner.setListener(new PrintingAdListener("banner"));
        banner.loadAd();
        nativeAd = (NativeAdView) findViewById(R.id.native_ad);
        nativeAd.setListener(new PrintingNativeAdViewListener());
        nativeAd.loadAd();
    }

    /** Prints each callback of the native ad view. */
    static class PrintingNativeAdViewListener implements NativeAdView.Listener {
        public void onAdLoad(NativeAdView view) { System.out.println("native: onAdLoad"); }
        public void onAdFailedToLoad(NativeAdView view) { System.out.println("native: onAdFailedToLoad"); }
        public void onAdImpression(NativeAdView view) { System.out.println("native: onAdImpression"); }
        public void onAdPresentScreen(NativeAdView view) { System.out.println("native: onAdPresentScreen"); }
        public void onAdDismissScreen(NativeAdView view) { System.out.println("native: onAdDismissScreen"); }
        public void onAdLeaveApplication(NativeAdView view) { System.out.println("native: onAdLeaveApplication"); }
        public void onAdClick(NativeAdView view) { System.out.println("native: onAdClick"); }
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
