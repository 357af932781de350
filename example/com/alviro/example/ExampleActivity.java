package com.alviro.example;

import android.app.Activity;
import android.os.Bundle;

import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;
import com.alviro.sdk.InterstitialAd;
import com.alviro.sdk.R;

/**
 * The publisher app's screen: a banner declared in its layout, then an interstitial shown once loaded.
 */
public class ExampleActivity extends Activity {

    AdView banner;
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        banner = (AdView) findViewById(R.id.banner);
        banner.setListener(new PrintingAdListener("banner"));
        banner.loadAd();

        interstitial = new InterstitialAd(this, "example-site");
        interstitial.setListener(new PrintingAdListener("interstitial") {
            @Override
            public void onAdLoad(Ad ad) {
                super.onAdLoad(ad);
                interstitial.show();
            }
        });
        interstitial.loadAd();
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
