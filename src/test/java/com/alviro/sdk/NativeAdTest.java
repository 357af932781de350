package com.alviro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NativeAdTest extends Host {

    /** Records the callbacks of a provider, a NativeAdView and a filled view, in order. */
    static class Events implements NativeAdLoadListener, NativeAdListener, NativeAdView.Listener {
        /**
         * Names from NativeAd and NativeAdView callbacks go into this one list in arrival order.
         */
        final List<String> names = new ArrayList<>();
        NativeAd ad;
        boolean iconFetchedBeforeLoad;

        public void onAdLoad(NativeAd ad) {
            this.ad = ad;
            // Checked inside the callback, so true means the icon had been fetched before load was
            // reported.
            iconFetchedBeforeLoad = server.requests().contains("GET /icon.png");
            names.add("load");
        }
        public void onAdFailedToLoad() { names.add("failed"); }
        public void onAdImpression(NativeAd ad) { names.add("impression"); }
        public void onAdPresentScreen(NativeAd ad) { names.add("present"); }
        public void onAdDismissScreen(NativeAd ad) { names.add("dismiss"); }
        public void onAdLeaveApplication(NativeAd ad) { names.add("leave"); }
        public void onAdClick(NativeAd ad) { names.add("click"); }
        public void onAdLoad(NativeAdView view) { names.add("load"); }
        public void onAdFailedToLoad(NativeAdView view) { names.add("failed"); }
        public void onAdImpression(NativeAdView view) { names.add("impression"); }
        public void onAdPresentScreen(NativeAdView view) { names.add("present"); }
        public void onAdDismissScreen(NativeAdView view) { names.add("dismiss"); }
        public void onAdLeaveApplication(NativeAdView view) { names.add("leave"); }
        public void onAdClick(NativeAdView view) { names.add("click"); }

        /**
         * Polling condition for idleUntil: true once at least n callbacks of any kind have been
         * recorded.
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
     * creative_schema makes title and icon required and rating optional. Tests fill %s with
     * creative fields, and the two tracking URLs each get a GET on impression.
     */
    static final String AD = "{\"creative_schema\":[{\"name\":\"title\",\"asset_type\":\"text\"},"
            + "{\"name\":\"icon\",\"asset_type\":\"image\"},{\"name\":\"rating\",\"asset_type\":\"number\",\"optional\":true}],"
            + "\"creative\":{%s},\"click_url\":\"{server}click/native\",\"tracking\":[\"{server}track/a\",\"{server}track/b\"]}";

    /**
     * Returns the ad from the first callback, or null if that callback was failed.
     */
    static NativeAd loadAd(Activity activity) throws Exception {
        NativeAdProvider provider = new NativeAdProvider(activity, "site-1", "app");
        Events events = new Events();
        provider.setListener(events);
        provider.loadAd();
        idleUntil(events.count(1));
        return events.ad;
    }

    /**
     * The host's part after a tap: AdActivity runs the command it was started with (1, open url)
     * and the browser opens.
     */
    static ActivityController<AdActivity> screen(Activity activity) throws Exception {
        // The intent the SDK started from the tapping activity; the test builds AdActivity from
        // it, as the system would.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, started.getIntExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, -1));
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, started).setup();
        settle();
        return screen;
    }

    /** The user comes back from the browser: AdActivity finishes on that resume. */
    static void comeBack(ActivityController<AdActivity> screen) throws Exception {
        // Pause, resume and pause again stand for leaving for the browser and coming back.
        screen.pause().resume().pause();
        settle();
    }

    static String browserUrl(ActivityController<AdActivity> screen) {
        // The next intent AdActivity itself started; its data is the URL the browser opens.
        return shadowOf(screen.get()).getNextStartedActivity().getDataString();
    }

    @Test
    public void providerLoadsAnAdWithItsImagesPreloaded() throws Exception {
        NativeAdProvider provider = new NativeAdProvider(BannerTest.activity(), "site-1", "app");
        Events events = new Events();
        provider.setListener(events);

        provider.loadAd();
        idleUntil(events.count(1));

        // The first request is the ad POST for site-1 with the native-app banner type.
        String post = server.requests().get(0);
        assertTrue(post, post.startsWith("POST /site/site-1 ") && post.contains("banner_type=native-app"));
        assertEquals("[load]", events.names.toString());
        assertTrue(events.iconFetchedBeforeLoad);
        NativeAd ad = events.ad;
        assertSame(ad, provider.getCurrentAd());
        assertEquals("Example App", ad.getString("title"));
        assertEquals(4, ad.getInt("rating"));
        // Title, rating and icon width come from the stubs' ad and image. The icon bitmap is the
        // one fetched before load was reported.
        assertEquals(64, ad.getPreloadedImage("icon").getWidth());
    }

    @Test
    public void missingRequiredAssetNoAdOrUnfetchableImageFailTheLoad() throws Exception {
        NativeAdProvider provider = new NativeAdProvider(BannerTest.activity(), "site-1", "app");
        Events events = new Events();
        provider.setListener(events);
        // An optional asset may be absent.
        serve("native-app.json", String.format(AD, "\"title\":\"T\",\"icon\":\"{server}icon.png\""));
        provider.loadAd();
        idleUntil(events.count(1));
        // A required one may not.
        serve("native-app.json", String.format(AD, "\"icon\":\"{server}icon.png\",\"rating\":3"));
        provider.loadAd();
        idleUntil(events.count(2));
        // A failed load also clears the current ad.
        assertNull(provider.getCurrentAd());
        // 204.
        serve("native-app.json", null);
        provider.loadAd();
        idleUntil(events.count(3));
        // The image is not there.
        serve("native-app.json", String.format(AD, "\"title\":\"T\",\"icon\":\"{server}gone.png\""));
        provider.loadAd();
        idleUntil(events.count(4));

        assertEquals("[load, failed, failed, failed]", events.names.toString());
        // The missing image was requested, so this failure came from the image fetch, not from the
        // JSON.
        assertTrue(server.requests().contains("GET /gone.png"));
    }

    @Test
    public void autoreloadLoadsAtOnceThenEachIntervalAndRefusesManualLoads() throws Exception {
        NativeAdProvider provider = new NativeAdProvider(BannerTest.activity(), "site-1", "app");
        Events events = new Events();
        provider.setListener(events);
        // Below the 30 s minimum: clamped to it.
        provider.setAutoreloadIntervalSeconds(10);

        // Turning autoreload on loads at once, and a manual load meanwhile is refused without a
        // POST.
        provider.setAutoreload(true);
        idleUntil(events.count(1));
        provider.loadAd();
        settle();
        assertEquals(1, posts());

        // 29 s after the first load there is no second POST; one more second reaches the 30 s
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        settle();
        assertEquals(1, posts());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(events.count(2));
        assertEquals(2, posts());

        // Turning autoreload off stops the timer: 60 s later the count is still 2.
        provider.setAutoreload(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals(2, posts());
        assertEquals("[load, load]", events.names.toString());
    }

    /**
     * Counts ad requests only; image and tracking requests are GETs and are not counted.
     */
    static int posts() {
        int n = 0;
        for (String line : server.requests()) {
            n += line.startsWith("POST ") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void adReportsImpressionOpensClickUrlsAndCrossesAParcel() throws Exception {
        Activity activity = BannerTest.activity();
        NativeAd ad = loadAd(activity);

        // Each tracking URL gets its GET.
        new NativeAd(new JSONObject(String.format(AD, "").replace("{server}", server.baseUrl()))).reportImpression();
        awaitRequest("GET /track/a");
        awaitRequest("GET /track/b");

        // Without an asset name, the ad's click_url opens.
        ad.openClickThroughUrl(activity);
        assertEquals(server.baseUrl() + "click/native", shadowOf(activity).getNextStartedActivity().getDataString());
        // icon names store_url as its custom click target; title has none.
        ad.openClickThroughUrl(activity, "icon");
        assertEquals(server.baseUrl() + "click/store", shadowOf(activity).getNextStartedActivity().getDataString());
        ad.openClickThroughUrl(activity, "title");
        assertEquals(server.baseUrl() + "click/native", shadowOf(activity).getNextStartedActivity().getDataString());
        // An asset name that is not in the schema falls back to click_url too.
        ad.openClickThroughUrl(activity, "price");
        assertEquals(server.baseUrl() + "click/native", shadowOf(activity).getNextStartedActivity().getDataString());

        // The ad is written into a Parcel and read back after resetting the data position to 0.
        // The copy keeps the JSON, the custom click target and the schema.
        Parcel parcel = Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NativeAd copy = NativeAd.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isValid());
        assertEquals(ad.getResponseJson().toString(), copy.getResponseJson().toString());
        assertEquals(server.baseUrl() + "click/store", copy.getClickThroughUrl("icon"));
        assertEquals(ad.getSchema().size(), copy.getSchema().size());
    }

    @Test
    public void nativeAdViewFillsItsTemplateReportsTheDrawAndOpensTheTappedAsset() throws Exception {
        Activity activity = BannerTest.activity();
        // R.layout.native_app is the template; it stays GONE until an ad fills it.
        NativeAdView view = new NativeAdView(activity, "site-1", "app", R.layout.native_app);
        activity.setContentView(view);
        Events events = new Events();
        view.setListener(events);
        View template = view.getChildAt(0);
        assertEquals(View.GONE, template.getVisibility());

        view.loadAd();
        // Waits for both load and impression; the impression sends the GET to track/native.
        idleUntil(events.count(2));
        awaitRequest("GET /track/native");

        assertEquals("[load, impression]", events.names.toString());
        assertEquals(View.VISIBLE, template.getVisibility());
        assertEquals("Example App", ((TextView) view.findViewWithTag("title")).getText().toString());
        assertEquals("Install", ((Button) view.findViewWithTag("cta")).getText().toString());
        ImageView icon = (ImageView) view.findViewWithTag("icon");
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        icon.performClick();
        ActivityController<AdActivity> screen = screen(activity);
        assertEquals(server.baseUrl() + "click/store", browserUrl(screen));
        // While the screen is up, a manual load is refused.
        view.loadAd();
        settle();
        assertEquals(1, posts());
        comeBack(screen);

        // After the tap come present, leave and click. The refused load shows up as failed, and
        // dismiss comes once the screen closes.
        assertEquals("[load, impression, present, leave, click, failed, dismiss]", events.names.toString());
    }

    @Test
    public void nativeAdViewLoadThatEndsOffTheWindowLeavesAutoreloadStopped() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        NativeAdView view = new NativeAdView(screen.get(), "site-1", "app", R.layout.native_app);
        screen.get().setContentView(view);
        Events events = new Events();
        view.setListener(events);
        // The view gets window focus and autoreload, then leaves the window before the first load
        // ends; after that, 60 s bring no second POST.
        screen.windowFocusChanged(true);
        view.setAutoreload(true);
        ((ViewGroup) view.getParent()).removeView(view);
        idleUntil(events.count(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals(1, posts());
    }

    @Test
    public void nativeAdViewFromXmlTakesItsTemplateAttribute() throws Exception {
        Activity activity = BannerTest.activity();
        // Inflated without a parent; the view takes its schema name, here app, from the layout.
        View root = LayoutInflater.from(activity).inflate(R.layout.example_activity, null);
        NativeAdView view = (NativeAdView) root.findViewById(R.id.native_ad);
        Events events = new Events();
        view.setListener(events);

        view.loadAd();
        idleUntil(events.count(1));

        assertEquals("app", view.getSchemaName());
        assertTrue(server.requests().toString(), server.requests().toString().contains("banner_type=native-app"));
        assertEquals("Install", ((Button) view.findViewWithTag("cta")).getText().toString());
    }

    @Test
    public void fillerFillsAPublishersViewAndReportsOneImpression() throws Exception {
        Activity activity = BannerTest.activity();
        NativeAd ad = loadAd(activity);
        LinearLayout own = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setTag("title");
        own.addView(title);
        ImageView icon = new ImageView(activity);
        icon.setTag("icon");
        own.addView(icon);
        Events events = new Events();

        // The filler returns the same view it filled, matching children by tag: the title text and
        // the preloaded icon bitmap itself.
        assertSame(own, new NativeAdViewFiller().fillWithNativeAdData(own, ad, events));
        assertEquals("Example App", title.getText().toString());
        assertSame(ad.getPreloadedImage("icon"), ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // Two pre-draw passes still give a single impression.
        own.getViewTreeObserver().dispatchOnPreDraw();
        own.getViewTreeObserver().dispatchOnPreDraw();
        settle();
        assertEquals("[impression]", events.names.toString());

        // The title has no custom click target, so click_url opens.
        title.performClick();
        ActivityController<AdActivity> screen = screen(activity);
        assertEquals(server.baseUrl() + "click/native", browserUrl(screen));
        comeBack(screen);
        assertEquals("[impression, present, leave, click, dismiss]", events.names.toString());
    }
}
