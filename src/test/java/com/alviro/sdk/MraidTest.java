/*
 * Exercises the MRAID commands a creative sends through its mraidBridge interface, on an inline
 * banner and on a shown interstitial. Helpers load the ad, wait for the ready script and the
 * default state, and build each AdActivity the SDK asks for, then destroy it again, since the test
 * plays the system's part. Results are read three ways: the scripts HostWebView recorded (events
 * such as state changes and errors sent back to the page), the bridge's getters, and where the
 * creative sits in the view tree. The fields hold one test's ad, and events records its listener
 * callbacks in order.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alviro.example.HostWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MRAID commands a creative gives through mraidBridge, on a banner and on a shown interstitial.
 */
public class MraidTest extends Host {

    /**
     * Set by banner() or interstitial(); tests read them once those helpers return.
     */
    Activity activity;
    AdView adView;
    /**
     * Listens to whichever ad the test loads, so one names list covers banner, interstitial and
     * AdActivity callbacks alike.
     */
    BannerTest.Events events = new BannerTest.Events();

    /** Loads the example's banner (an MRAID creative) and waits for the creative's ready event. */
    HostWebView banner() throws Exception {
        activity = BannerTest.activity();
        adView = new AdView(activity, "site-1", AdSize.MMA);
        activity.setContentView(adView);
        adView.setListener(events);
        adView.loadAd();
        // The ready script alone is not enough; readyPage then also waits until the bridge reports
        // the default state.
        idleUntil(script("mraid._notifyReady();"));
        return readyPage(adView);
    }

    /** Loads and shows an interstitial; returns its AdActivity, the creative shown in it. */
    ActivityController<AdActivity> interstitial() throws Exception {
        // Serves an MRAID rich-media creative whose full_url points at expanded.html, so the
        // interstitial tests get a page with the bridge.
        serve("rich_media.json", "{\"has_banner\":true,\"banner\":{\"type\":\"rich_media\",\"rich_media\":{\"mraid\":true,\"full_url\":\"{server}expanded.html\"}}}");
        activity = BannerTest.activity();
        InterstitialAd ad = new InterstitialAd(activity, "site-1");
        ad.setListener(events);
        ad.loadAd();
        idleUntil(events.has("load"));
        assertTrue(ad.show());
        // show() starts AdActivity with command 0, the same id the banner's expand uses.
        return adActivity(0);
    }

    /** Starts the AdActivity the SDK asked for, checking its command, as the system would. */
    ActivityController<AdActivity> adActivity(int command) throws Exception {
        // The first settle lets the SDK's start request reach the activity before it is read. The
        // second lets the new screen attach and load its creative.
        settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(command, intent.getIntExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, -1));
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, intent).setup();
        settle();
        return screen;
    }

    /** Lets a finished AdActivity go, as the system would. */
    static void end(ActivityController<AdActivity> screen) throws Exception {
        // The SDK must already have finished AdActivity. The test then drives pause, stop and
        // destroy, and settles so that dismiss reaches the listener.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        settle();
    }

    /** The creative's page under view, once it is in the default state. */
    static HostWebView readyPage(View view) throws Exception {
        final HostWebView page = Host.page(view);
        // Polls the bridge's state, which starts as loading, until it reads default.
        idleUntil(() -> state(page).equals("default"));
        return page;
    }

    static MraidBridge bridge(HostWebView page) {
        // Reads back the object registered as the page's JavaScript interface under the name
        // mraidBridge.
        return (MraidBridge) page.getJavascriptInterface("mraidBridge");
    }

    static String state(HostWebView page) {
        return bridge(page).getState();
    }

    static Callable<Boolean> script(final String part) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return scripted(part);
            }
        };
    }

    static boolean scripted(String part) {
        // Substring match over every script sent to any page since the test began; Host clears the
        // list before each test.
        for (String s : HostWebView.scripts) {
            if (s.contains(part)) {
                return true;
            }
        }
        return false;
    }

    static ImageView closeButtonOf(AdCreativeView creative) {
        // The close button sits at index 1 among the creative's children; tests click it or
        // inspect its drawable.
        return (ImageView) creative.getChildAt(1);
    }

    @Test
    public void expandMovesTheCreativeIntoAdActivityAndCloseBringsItBack() throws Exception {
        HostWebView page = banner();
        AdCreativeView creative = find(adView, AdCreativeView.class);
        page.callBridge("setExpandProperties", "{\"width\":200,\"height\":300}");
        page.callBridge("expand");
        // A plain expand moves the creative view itself into AdActivity, started with command 0.
        ActivityController<AdActivity> screen = adActivity(0);

        // The creative now sits in a wrapper inside the activity's content view, sized 200 by 300
        // by the expand properties.
        assertEquals(screen.get().findViewById(android.R.id.content), creative.getParent().getParent());
        assertEquals(200, creative.getLayoutParams().width);
        assertEquals(300, creative.getLayoutParams().height);
        assertEquals("expanded", state(page));
        assertTrue(scripted("mraid._notifyStateChange(\"expanded\");"));
        // No dismiss yet: the expanded screen counts as presented until it closes.
        assertEquals("[load, present]", events.names.toString());

        closeButtonOf(creative).performClick();
        settle();
        // Closing puts the creative back under adView in the default state, and only then is
        // dismiss reported.
        end(screen);
        assertEquals(adView, creative.getParent());
        assertEquals("default", state(page));
        assertEquals("[load, present, dismiss]", events.names.toString());
    }

    @Test
    public void expandWithUrlLoadsThePageInAdActivityAndItsCloseReturnsToTheBanner() throws Exception {
        HostWebView page = banner();
        AdCreativeView creative = find(adView, AdCreativeView.class);
        // With a URL, the banner creative stays in adView and a second page loads expanded.html in
        // AdActivity. The banner page's own state still becomes expanded.
        page.callBridge("expand", server.baseUrl() + "expanded.html");
        ActivityController<AdActivity> screen = adActivity(0);
        awaitRequest("GET /expanded.html");
        ViewGroup layout = (ViewGroup) screen.get().findViewById(android.R.id.content);
        HostWebView expanded = readyPage(layout);
        assertEquals(adView, creative.getParent());
        assertEquals("expanded", state(page));

        // A close from the second page returns the banner page to default and finishes the screen.
        expanded.callBridge("close");
        settle();
        end(screen);
        assertEquals("default", state(page));
        assertEquals("[load, present, dismiss]", events.names.toString());
    }

    @Test
    public void resizeGrowsOverTheContentAtTheOffsetAndCloseShrinksIt() throws Exception {
        HostWebView page = banner();
        AdCreativeView creative = find(adView, AdCreativeView.class);
        int[] slot = new int[2];
        // The creative's screen position before the resize is the base that the offsets are added
        // to.
        creative.getLocationOnScreen(slot);
        page.callBridge("setResizeProperties", "{\"width\":250,\"height\":100,\"offsetX\":5,\"offsetY\":20}");
        page.callBridge("resize");
        settle();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(content, creative.getParent().getParent());
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) creative.getLayoutParams();
        int[] contentAt = new int[2];
        content.getLocationOnScreen(contentAt);
        // Margins are relative to the content view. For example, with the slot at x 0 and the
        // content at x 0, leftMargin is 0 - 0 + 5 = 5; topMargin adds 20 the same way.
        assertEquals(slot[0] - contentAt[0] + 5, lp.leftMargin);
        assertEquals(slot[1] - contentAt[1] + 20, lp.topMargin);
        assertEquals(250, lp.width);
        assertEquals(100, lp.height);
        assertEquals("resized", state(page));
        // The page is told the new size 250 by 100. No AdActivity is involved, yet the listener
        // still gets present.
        assertTrue(scripted("mraid._notifySizeChange(250, 100);"));
        assertEquals("[load, present]", events.names.toString());

        // A close from the resized state returns the creative to adView and to default, and
        // reports dismiss.
        page.callBridge("close");
        settle();
        assertEquals(adView, creative.getParent());
        assertEquals("default", state(page));
        assertEquals("[load, present, dismiss]", events.names.toString());
    }

    @Test
    public void badResizePropertiesGiveTheCreativeAnErrorEvent() throws Exception {
        HostWebView page = banner();
        // A resize before any resize properties are set fails. Both property sets that follow are
        // rejected, so the same invalid-argument script is sent twice.
        page.callBridge("resize");
        page.callBridge("setResizeProperties", "{\"width\":250,\"height\":100}");
        page.callBridge("setResizeProperties", "{\"width\":250,\"height\":100,\"offsetX\":0,\"offsetY\":0,\"customClosePosition\":\"left\"}");
        settle();
        assertTrue(scripted("mraid._notifyError(\"Failed to resize. Resize properties are not set.\", \"resize\");"));
        assertEquals(2, count("mraid._notifyError(\"Invalid argument.\", \"setResizeProperties\");"));
        // None of the failed commands changes the state or reports present.
        assertEquals("default", state(page));
        assertEquals("[load]", events.names.toString());
    }

    /**
     * Counts scripts exactly equal to the given one, unlike scripted's substring match, so repeats
     * of one event can be counted.
     */
    static int count(String script) {
        int n = 0;
        for (String s : HostWebView.scripts) {
            n += s.equals(script) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void closeInAShownInterstitialFinishesAdActivityAndCustomCloseHidesOnlyTheImage() throws Exception {
        ActivityController<AdActivity> screen = interstitial();
        ViewGroup layout = (ViewGroup) screen.get().findViewById(android.R.id.content);
        HostWebView page = readyPage(layout);
        AdCreativeView creative = find(layout, AdCreativeView.class);
        // The interstitial's page reports placement type interstitial, against inline on the
        // banner.
        assertEquals("interstitial", bridge(page).getPlacementType());
        assertNotNull(closeButtonOf(creative).getDrawable());

        // Custom close removes only the button's image: the button stays visible and clickable,
        // and the screen does not finish.
        page.callBridge("useCustomClose", true);
        settle();
        assertNull(closeButtonOf(creative).getDrawable());
        assertEquals(View.VISIBLE, closeButtonOf(creative).getVisibility());
        assertTrue(closeButtonOf(creative).hasOnClickListeners());
        assertFalse(screen.get().isFinishing());

        // A close from the page finishes AdActivity; end() then destroys it, and dismiss follows.
        page.callBridge("close");
        settle();
        end(screen);
        assertEquals("[load, present, dismiss]", events.names.toString());
    }

    @Test
    public void orientationPropertiesTurnAShownInterstitial() throws Exception {
        ActivityController<AdActivity> screen = interstitial();
        HostWebView page = readyPage(screen.get().findViewById(android.R.id.content));
        // Row i pairs with requested[i]. Landscape is forced when changes are disallowed. Allowing
        // changes gives sensor even with portrait forced. Forcing none with changes disallowed
        // gives portrait.
        String[] properties = {
                "{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}",
                "{\"allowOrientationChange\":true,\"forceOrientation\":\"portrait\"}",
                "{\"allowOrientationChange\":false,\"forceOrientation\":\"none\"}"};
        int[] requested = {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
        for (int i = 0; i < properties.length; i++) {
            page.callBridge("setOrientationProperties", properties[i]);
            settle();
            assertEquals(properties[i], requested[i], screen.get().getRequestedOrientation());
        }
        // An unknown forceOrientation is rejected with an error script and leaves the last
        // requested orientation, portrait, in place.
        page.callBridge("setOrientationProperties", "{\"forceOrientation\":\"up\"}");
        settle();
        assertTrue(scripted("mraid._notifyError(\"Invalid argument.\", \"setOrientationProperties\");"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.get().getRequestedOrientation());
    }

    @Test
    public void storePictureAsksAndSavesTheDownloadedImageUnderPictures() throws Exception {
        // With the storage permission granted and external storage mounted, the bridge reports
        // storePicture as supported.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostWebView page = banner();
        assertTrue(bridge(page).supports("storePicture"));
        page.callBridge("storePicture", server.baseUrl() + "banner.png");
        settle();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save picture ?", shadowOf(dialog).getTitle().toString());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
            }
        });
        assertTrue(server.requests().toString().contains("GET /banner.png"));
        // The open dialog counts as present. Confirming it saves the picture and gives dismiss.
        assertEquals("[load, present]", events.names.toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The picture is saved in the public Pictures folder under the URL's file name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "banner.png");
        assertTrue(saved.getPath(), saved.length() > 0);
        assertEquals("[load, present, dismiss]", events.names.toString());
    }

    @Test
    public void storePictureWithoutTheStoragePermissionIsAnErrorEvent() throws Exception {
        HostWebView page = banner();
        // Without the permission, storePicture is unsupported: the bridge answers with an error
        // script and shows no dialog.
        assertFalse(bridge(page).supports("storePicture"));
        page.callBridge("storePicture", server.baseUrl() + "banner.png");
        settle();
        assertTrue(scripted("mraid._notifyError(\"Feature storePicture is not supported.\", \"storePicture\");"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void createCalendarEventStartsTheCalendarInsertScreenFilledFromTheEvent() throws Exception {
        HostWebView page = banner();
        page.callBridge("createCalendarEvent", "{\"description\":\"Launch\",\"location\":\"Hall 2\","
                + "\"start\":\"2030-05-01T18:30+0200\",\"end\":\"2030-05-01T20:00+0200\",\"recurrence\":"
                + "{\"frequency\":\"weekly\",\"interval\":2,\"daysInWeek\":[1,3],\"expires\":\"2030-12-31T18:30+0200\"}}");
        // The calendar event goes through AdActivity command 2, which starts the system insert
        // screen.
        ActivityController<AdActivity> screen = adActivity(2);
        Intent insert = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Launch", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall 2", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // Begin time is the start in epoch milliseconds. The end, 20:00 against 18:30 in the same
        // offset, comes 90 minutes later.
        assertEquals(1903883400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1903883400000L + 90 * 60000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The recurrence becomes an RRULE: weekly frequency with interval 2. The expiry at
        // 18:30+0200 becomes 16:30Z in UNTIL, and daysInWeek 1 and 3 become MO and WE.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;UNTIL=20301231T163000Z;BYDAY=MO,WE", insert.getStringExtra(CalendarContract.Events.RRULE));
        // AdActivity stays open behind the insert screen, and leave and click are reported as it
        // starts.
        assertFalse(screen.get().isFinishing());
        assertEquals("[load, present, leave, click]", events.names.toString());
    }

    @Test
    public void aCalendarEventThatDoesNotParseFinishesAdActivityWithNothingStarted() throws Exception {
        HostWebView page = banner();
        // A start without the expected offset form does not parse, so AdActivity starts nothing
        // and finishes itself.
        page.callBridge("createCalendarEvent", "{\"description\":\"Launch\",\"start\":\"2030-05-01 18:30\"}");
        ActivityController<AdActivity> screen = adActivity(2);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        end(screen);
        assertEquals("[load, present, dismiss]", events.names.toString());
    }

    @Test
    public void playVideoAndWindowOpenStartTheirAdActivityCommands() throws Exception {
        HostWebView page = banner();
        // playVideo goes through command 1 with reason PLAY_VIDEO; AdActivity then opens the video
        // URL in an ACTION_VIEW intent.
        page.callBridge("playVideo", server.baseUrl() + "video.mp4");
        ActivityController<AdActivity> screen = adActivity(1);
        assertEquals("PLAY_VIDEO", screen.get().getIntent().getStringExtra(AdActivity.INTENT_EXTRA_REASON));
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "video.mp4", view.getDataString());

        // onCreateWindow gets a message carrying a WebViewTransport. The handler reads the new
        // WebView out of it when the SDK sends the message.
        final WebView[] opened = new WebView[1];
        Handler target = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                opened[0] = ((WebView.WebViewTransport) msg.obj).getWebView();
            }
        };
        WebView webView = find(adView, WebView.class);
        Message window = target.obtainMessage(0, webView.new WebViewTransport());
        assertTrue(page.getWebChromeClient().onCreateWindow(webView, false, true, window));
        // Command 3 starts the screen that hosts the new window, and the WebView handed back was
        // built with that AdActivity as its context.
        ActivityController<AdActivity> windowScreen = adActivity(3);
        assertNotNull(opened[0]);
        assertEquals(windowScreen.get(), opened[0].getContext());
    }

    @Test
    public void gettersAndEventsReachThePage() throws Exception {
        HostWebView page = banner();
        MraidBridge bridge = bridge(page);
        assertEquals("inline", bridge.getPlacementType());
        JSONObject current = new JSONObject(bridge.getCurrentPosition());
        // The banner's current position is 300 by 50, and the default position matches it while
        // nothing has been expanded or resized.
        assertEquals(300, current.getInt("width"));
        assertEquals(50, current.getInt("height"));
        assertEquals(current.toString(), new JSONObject(bridge.getDefaultPosition()).toString());
        View content = activity.findViewById(android.R.id.content);
        // maxSize equals the size of the activity's content view.
        assertEquals(new JSONObject("{\"width\":" + content.getWidth() + ",\"height\":" + content.getHeight() + "}").toString(),
                new JSONObject(bridge.getMaxSize()).toString());
        assertEquals(new JSONObject("{\"width\":320,\"height\":470}").toString(), new JSONObject(bridge.getScreenSize()).toString());
        assertTrue(bridge.supports("calendar") && bridge.supports("inlineVideo"));
        assertFalse(bridge.supports("storePicture") || bridge.supports("camera"));

        // Hiding, showing and detaching the ad each send a viewable change, so detaching gives the
        // second false.
        adView.setVisibility(View.GONE);
        settle();
        assertTrue(scripted("mraid._notifyViewableChange(false);"));
        adView.setVisibility(View.VISIBLE);
        idleUntil(script("mraid._notifyViewableChange(true);"));
        ((ViewGroup) adView.getParent()).removeView(adView);
        settle();
        assertEquals(2, count("mraid._notifyViewableChange(false);"));
    }

    @Test
    public void expandPropertiesSetWhileLoadingHoldOnceReady() throws Exception {
        activity = BannerTest.activity();
        adView = new AdView(activity, "site-1", AdSize.MMA);
        activity.setContentView(adView);
        adView.loadAd();
        // One main-thread task at a time, until the creative's page is there but not yet ready.
        while (find(adView, WebView.class) == null) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The bridge exists before the page is ready, so these calls reach it while the state is
        // still loading.
        MraidBridge bridge = bridge(page(adView));
        assertEquals("loading", bridge.getState());
        bridge.useCustomClose(true);
        // An expand while loading does not change the state. The useCustomClose set now is still
        // in the expand properties once the page is ready.
        bridge.expand();
        assertEquals("loading", bridge.getState());

        readyPage(adView);
        assertTrue(new JSONObject(bridge.getExpandProperties()).getBoolean("useCustomClose"));
    }
}
