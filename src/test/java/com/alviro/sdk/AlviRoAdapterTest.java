/*
 * Tests AlviRoAdapter through the calls AdMob mediation makes: a banner request, an interstitial
 * request and show, and a request that finds no ad. The shared Events object records the adapter's
 * mediation callbacks as plain names. Each test waits with idleUntil until enough names have
 * arrived, then checks the request text in server.requests() and the exact order of the callbacks.
 * Ad screens are driven by taking the AdActivity intent the SDK started and running it through
 * Robolectric lifecycle steps.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.content.Intent;

import com.alviro.adapter.AlviRoAdapter;
import com.alviro.adapter.AlviRoExtras;
import com.alviro.adapter.AlviRoServerParameters;
import com.alviro.example.HostWebView;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AlviRoAdapter driven as AdMob's mediation drives it, on the ad server stand-in. */
public class AlviRoAdapterTest extends Host {

    /** Records what the adapter tells the mediation, in order. */
    static class Events implements MediationBannerListener, MediationInterstitialListener {
        /**
         * Banner and interstitial callbacks record the same names, so the order check covers both
         * kinds alike.
         */
        final List<String> names = new ArrayList<>();

        public void onReceivedAd(MediationBannerAdapter<?, ?> a) { names.add("received"); }
        public void onFailedToReceiveAd(MediationBannerAdapter<?, ?> a, AdRequest.ErrorCode e) { names.add("failed " + e); }
        public void onClick(MediationBannerAdapter<?, ?> a) { names.add("click"); }
        public void onPresentScreen(MediationBannerAdapter<?, ?> a) { names.add("present"); }
        public void onLeaveApplication(MediationBannerAdapter<?, ?> a) { names.add("leave"); }
        public void onDismissScreen(MediationBannerAdapter<?, ?> a) { names.add("dismiss"); }
        public void onReceivedAd(MediationInterstitialAdapter<?, ?> a) { names.add("received"); }
        public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> a, AdRequest.ErrorCode e) { names.add("failed " + e); }
        public void onPresentScreen(MediationInterstitialAdapter<?, ?> a) { names.add("present"); }
        public void onLeaveApplication(MediationInterstitialAdapter<?, ?> a) { names.add("leave"); }
        public void onDismissScreen(MediationInterstitialAdapter<?, ?> a) { names.add("dismiss"); }

        /**
         * True once at least n callbacks of any kind are recorded, for use as an idleUntil
         * condition.
         */
        Callable<Boolean> count(final int n) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return names.size() >= n;
                }
            };
        }
    }

    /**
     * JUnit makes a new test instance per test method, so each test gets its own activity, adapter
     * and recorder.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AlviRoAdapter adapter = new AlviRoAdapter();
    final Events events = new Events();

    static AlviRoServerParameters parameters() {
        AlviRoServerParameters parameters = new AlviRoServerParameters();
        // The pubId becomes the path of the request, as in "POST /site/site-8".
        parameters.pubId = "site-8";
        return parameters;
    }

    void requestBanner() {
        // The 320x50 size shows up in the request as banner_type=320x50.
        adapter.requestBannerAd(events, activity, parameters(), new com.google.ads.AdSize(320, 50),
                new MediationAdRequest(), new AlviRoExtras());
    }

    /** The host starts the AdActivity the SDK asked for. */
    ActivityController<AdActivity> startAdActivity() throws Exception {
        // peek leaves the intent in place; getNextStartedActivity then takes it, so a later call
        // sees only newer intents.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup runs the AdActivity through create, start and resume with the SDK's own intent.
        return Robolectric.buildActivity(AdActivity.class, intent).setup();
    }

    @Test
    public void bannerLoadsAndForwardsAClick() throws Exception {
        requestBanner();
        idleUntil(events.count(1));

        String post = server.requests().get(0);
        assertTrue(post, post.startsWith("POST /site/site-8 ") && post.contains("banner_type=320x50"));
        assertEquals("[received]", events.names.toString());
        AdView adView = (AdView) adapter.getBannerView();
        activity.setContentView(adView);
        // Waits for the MRAID ready call before using the bridge, so "open" reaches a ready page.
        idleUntil(() -> HostWebView.scripts.contains("mraid._notifyReady();"));

        page(adView).callBridge("open", server.baseUrl() + "click/adapter-banner");
        ActivityController<AdActivity> adActivity = startAdActivity();
        // At three callbacks the list holds received, present and leave; the click comes after
        // them.
        idleUntil(events.count(3));
        Intent browser = shadowOf(adActivity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "click/adapter-banner", browser.getDataString());

        // The user comes back from the browser.
        adActivity.pause().stop().restart().start().resume();
        assertTrue(adActivity.get().isFinishing());
        adActivity.pause().stop().destroy();
        idleUntil(events.count(5));
        assertEquals("[received, present, leave, click, dismiss]", events.names.toString());

        adapter.destroy();
        // After destroy the adapter hands out no banner view.
        assertNull(adapter.getBannerView());
    }

    @Test
    public void noAdIsNoFill() throws Exception {
        // A null body for this path makes the adapter report NO_FILL to the mediation.
        serve("320x50.json", null);
        requestBanner();
        idleUntil(events.count(1));
        assertEquals("[failed NO_FILL]", events.names.toString());
    }

    @Test
    public void interstitialShowsAndCloses() throws Exception {
        adapter.requestInterstitialAd(events, activity, parameters(), new MediationAdRequest(), new AlviRoExtras());
        idleUntil(events.count(1));
        // An interstitial asks the server for banner_type=rich_media.
        assertTrue(server.requests().get(0).contains("banner_type=rich_media"));

        adapter.showInterstitial();
        ActivityController<AdActivity> adActivity = startAdActivity();
        idleUntil(events.count(2));
        assertEquals("[received, present]", events.names.toString());

        // The page's "close" bridge call is what makes the AdActivity finish; dismiss follows only
        // after destroy.
        page(adActivity.get().getWindow().getDecorView()).callBridge("close");
        idleUntil(() -> adActivity.get().isFinishing());
        adActivity.pause().stop().destroy();
        idleUntil(events.count(3));
        assertEquals("[received, present, dismiss]", events.names.toString());

        adapter.destroy();
    }
}
