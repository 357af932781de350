/*
 * Tests AdView from end to end against a local HTTP server. It covers what a load posts and
 * renders, how a layout XML banner is built, and that an empty site token is refused. It also
 * checks which kinds of response end in onAdLoad or in onAdFailedToLoad. Autoreload timing is
 * checked by advancing the main looper's clock, and the MRAID open flow through AdActivity is
 * traced down to dismiss. The Events object records AdListener callbacks by name, and has or count
 * turns them into conditions for idleUntil.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class BannerTest extends Host {

    /** Records the names of the AdListener callbacks in order. */
    static class Events implements AdListener {
        final List<String> names = new ArrayList<>();

        public void onAdLoad(Ad ad) { names.add("load"); }
        public void onAdFailedToLoad(Ad ad) { names.add("failed"); }
        public void onAdClick(Ad ad) { names.add("click"); }
        public void onAdPresentScreen(Ad ad) { names.add("present"); }
        public void onAdLeaveApplication(Ad ad) { names.add("leave"); }
        public void onAdDismissScreen(Ad ad) { names.add("dismiss"); }

        Callable<Boolean> has(final String name) {
            return count(name, 1);
        }

        /**
         * Counts matching names with Collections.frequency, so other callbacks in between do not
         * matter.
         */
        Callable<Boolean> count(final String name, final int times) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return Collections.frequency(names, name) >= times;
                }
            };
        }
    }

    /**
     * A fresh, fully set up activity on each call, so tests do not share a layout.
     */
    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void imageBannerLoadsFromTheServer() throws Exception {
        Activity activity = activity();
        AdView adView = new AdView(activity, "site-1", AdSize.MMA);
        activity.setContentView(adView);
        Events events = new Events();
        adView.setListener(events);
        // Loading only after the advertising id is known ensures the POST carries
        // android_advertising_id.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SDK.getInstance().getAdvertisementId(activity) != null;
            }
        });

        adView.loadAd();
        idleUntil(events.has("load"));

        String post = server.requests().get(0);
        assertTrue(post, post.startsWith("POST /site/site-1 "));
        assertTrue(post, post.contains("banner_type=mma") && post.contains("format=json"));
        assertTrue(post, post.contains("android_advertising_id=") && post.contains("android_limit_ad_tracking=false"));
        // The ad reaches the WebView through loadDataWithBaseURL, and its data holds both the
        // image and the click URL.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(find(adView, WebView.class)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains(server.baseUrl() + "banner.png"));
        assertTrue(page.data.contains(server.baseUrl() + "click/banner"));
        assertEquals("[load]", events.names.toString());
    }

    @Test
    public void bannerFromXmlLoadsWithItsAttributes() throws Exception {
        Activity activity = activity();
        activity.setContentView(R.layout.example_activity);
        AdView adView = (AdView) activity.findViewById(R.id.banner);
        Events events = new Events();
        adView.setListener(events);

        adView.loadAd();
        idleUntil(events.has("load"));
        String post = null;
        // Keeps the last request that names the mma type, skipping any other requests the layout
        // may have caused.
        for (String request : server.requests()) {
            post = request.contains("banner_type=mma") ? request : post;
        }
        // The site token here comes from the layout's attributes.
        assertTrue(post, post.startsWith("POST /site/example-site "));
    }

    @Test
    public void emptySiteTokenIsRefused() {
        try {
            new AdView(activity(), "", AdSize.MMA);
            // fail() throws an AssertionError, which the RuntimeException catch below does not
            // swallow.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("siteToken cannot be empty"));
        }
    }

    /** A banner from code, in the layout of a new activity, its listener set. */
    static AdView banner(Activity activity, Events events) {
        // Being set as content view attaches the banner to the activity's window.
        AdView adView = new AdView(activity, "site-1", AdSize.MMA);
        activity.setContentView(adView);
        adView.setListener(events);
        return adView;
    }

    @Test
    public void textMarkupAndMraidPageEachEndInOnAdLoad() throws Exception {
        serve("mma.json", "{\"text\":\"Hello text\",\"click_url\":\"{server}click/text\"}");
        Events events = new Events();
        AdView adView = banner(activity(), events);
        adView.loadAd();
        idleUntil(events.has("load"));
        String page = shadowOf(find(adView, WebView.class)).getLastLoadDataWithBaseURL().data;
        // The body's {server} placeholder is expected back as server.baseUrl(), and the click URL
        // is wrapped in mraid.open.
        assertTrue(page.contains("Hello text") && page.contains("mraid.open('" + server.baseUrl() + "click/text')"));

        serve("mma.json", "{\"markup\":\"<p>Hello markup</p>\"}");
        events = new Events();
        adView = banner(activity(), events);
        adView.loadAd();
        idleUntil(events.has("load"));
        assertTrue(shadowOf(find(adView, WebView.class)).getLastLoadDataWithBaseURL().data.contains("<p>Hello markup</p>"));

        // An MRAID page by full_url wins over markup.
        serve("mma.json", "{\"markup\":\"<p>m</p>\",\"has_banner\":true,\"banner\":{\"type\":\"rich_media\","
                + "\"rich_media\":{\"mraid\":true,\"full_url\":\"{server}interstitial.html\"}}}");
        events = new Events();
        adView = banner(activity(), events);
        adView.loadAd();
        idleUntil(events.has("load"));
        // The full_url page is loaded with loadUrl; no loadDataWithBaseURL call shows the markup
        // was not used.
        assertEquals(server.baseUrl() + "interstitial.html", shadowOf(find(adView, WebView.class)).getLastLoadedUrl());
        assertNull(shadowOf(find(adView, WebView.class)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void noAdOtherStatusOrUndecodableBodyEndInOnAdFailedToLoad() throws Exception {
        // No ad, a body that is not JSON, and text without a click URL must each yield exactly one
        // failed callback.
        String[] bodies = {null, "not json", "{\"text\":\"no click url\"}"};
        for (String body : bodies) {
            serve("mma.json", body);
            Events events = new Events();
            banner(activity(), events).loadAd();
            idleUntil(events.has("failed"));
            assertEquals(body, "[failed]", events.names.toString());
        }
        // A 404: the stand-in has no such path.
        SDK.AD_SERVER_URL = server.baseUrl() + "missing/";
        Events events = new Events();
        banner(activity(), events).loadAd();
        idleUntil(events.has("failed"));
        // The POST went to the changed base, "missing/" then "site/site-1".
        assertTrue(server.requests().get(server.requests().size() - 1).startsWith("POST /missing/site/site-1 "));
    }

    @Test
    public void autoreloadLoadsAgainAfterTheClampedIntervalAndReplacesTheCreative() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        final int[] creativesOnLoad = new int[1];
        Events events = new Events() {
            @Override
            public void onAdLoad(Ad ad) {
                super.onAdLoad(ad);
                creativesOnLoad[0] = creatives((AdView) ad);
            }
        };
        AdView adView = banner(screen.get(), events);
        // The requested 10 seconds are raised: no second request comes at 29 seconds, and one
        // comes at 30.
        adView.setAutoreloadIntervalSeconds(10);
        adView.setAutoreload(true);
        // Window focus alone starts loading; the first load here needs no loadAd call.
        screen.windowFocusChanged(true);
        idleUntil(events.has("load"));
        WebView first = find(adView, WebView.class);

        // This explicit load adds no request of its own within the 29 seconds below.
        adView.loadAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        settle();
        assertEquals(1, server.requests().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(events.count("load", 2));
        assertEquals(2, server.requests().size());
        // Both creatives are in the layout when the new one loads; the old one leaves after the crossfade.
        assertEquals(2, creativesOnLoad[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, creatives(adView));
        // One second later only the new creative is left, in a WebView other than the first.
        assertTrue(find(adView, WebView.class) != first);
    }

    @Test
    public void aLoadThatEndsOffTheWindowLeavesAutoreloadStopped() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Events events = new Events();
        AdView adView = banner(screen.get(), events);
        adView.setAutoreload(true);
        screen.windowFocusChanged(true);
        ((ViewGroup) adView.getParent()).removeView(adView);
        idleUntil(events.has("load"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        // Sixty seconds with a 30-second interval would allow two reloads, yet the request count
        // stays at 1.
        assertEquals(1, server.requests().size());
    }

    @Test
    public void customSizesOfTheSameNameAreOneKey() {
        Set<AdSize> sizes = new HashSet<>();
        sizes.add(AdSize.findAdSizeByRequestName("320x50"));
        sizes.add(AdSize.findAdSizeByRequestName("320x50"));
        // Two lookups of the same name must be equal with equal hashes, or the set would hold 2.
        assertEquals(1, sizes.size());
    }

    static int creatives(AdView adView) {
        int count = 0;
        for (int i = 0; i < adView.getChildCount(); i++) {
            // Counts only direct children that are AdCreativeView, ignoring any other views in the
            // banner.
            count += adView.getChildAt(i) instanceof AdCreativeView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void mraidOpenStartsTheUrlAndReportsTheClickUntilTheUserComesBack() throws Exception {
        Activity activity = activity();
        Events events = new Events();
        AdView adView = banner(activity, events);
        adView.loadAd();
        idleUntil(events.has("load"));

        String url = server.baseUrl() + "click/banner";
        page(adView).callBridge("open", url);
        settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The default of -1 makes a missing command extra fail this check instead of matching.
        assertEquals(AdActivity.COMMAND_SHOW_OPEN_URL, intent.getIntExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, -1));
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, intent).setup();
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        idleUntil(events.has("click"));

        // While the screen is presented, reloading is suspended and a manual load fails at once.
        adView.loadAd();
        settle();
        // Still one request: the load during the presented screen never reached the server.
        assertEquals(1, server.requests().size());

        screen.pause().stop().restart().start().resume();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        idleUntil(events.has("dismiss"));
        // The failed entry between click and dismiss is the load refused while the screen was
        // presented.
        assertEquals("[load, present, leave, click, failed, dismiss]", events.names.toString());
    }
}
