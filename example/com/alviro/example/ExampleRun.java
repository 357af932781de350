package com.alviro.example;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alviro.sdk.AdActivity;
import com.alviro.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example: the ad server stand-in on stubs/ads, the SDK pointed at it through the
 * alviro.adServerUrl property, and ExampleActivity under Robolectric with the host's WebView part.
 * Prints every listener callback and every request the stand-in got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, new File("stubs/ads"));
        server.start();
        System.setProperty("alviro.adServerUrl", server.baseUrl());

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        idle(3000);

        // Two interstitials are shown (the app's own and the adapter's), each in AdActivity: the
        // user taps the first one's close button, the second one's creative closes itself.
        ActivityController<AdActivity> interstitial = startAdActivity(activity);
        idle(500);
        System.out.println("host: an interstitial is on screen, the user taps its close button");
        findImageView(interstitial.get().getWindow().getDecorView()).performClick();
        idle(300);
        interstitial.pause().stop().destroy();
        interstitial = startAdActivity(activity);
        idle(300);
        System.out.println("host: the next interstitial's creative calls close");
        creativeIn(interstitial.get().getWindow().getDecorView()).callBridge("close");
        idle(300);
        interstitial.pause().stop().destroy();
        idle(300);
        // A tap on the adapter's banner opens its click URL; the user comes back from the browser.
        System.out.println("host: tap on the adapter's banner");
        creativeIn(activity.adapter.getBannerView()).callBridge("open", server.baseUrl() + "click/adapter-banner");
        idle(300);
        ActivityController<AdActivity> click = startAdActivity(activity);
        idle(300);
        System.out.println("host: browser started for " + shadowOf(click.get()).getNextStartedActivity().getData() + "; the user comes back");
        click.pause().stop().restart().start().resume();
        click.pause().stop().destroy();
        idle(300);
        // The native ad: the user taps its button, the browser opens (AdActivity), the user comes back.
        activity.nativeAd.findViewWithTag("cta").performClick();
        AdActivity screen = startAdActivity(activity).pause().resume().pause().get();
        System.out.println("native: browser opens " + shadowOf(screen).getNextStartedActivity().getData());
        idle(500);

        server.stop();
        System.out.println("Requests the ad server got:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
    }

    /** Starts the AdActivity the SDK asked for, as Android would. */
    static ActivityController<AdActivity> startAdActivity(Activity from) {
        return Robolectric.buildActivity(AdActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** The host's part of the creative's WebView inside view. */
    static HostWebView creativeIn(View view) {
        if (view instanceof WebView) {
            return (HostWebView) Shadow.extract(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            HostWebView found = creativeIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first ImageView under view: in the ad's screen, the creative's close button. */
    static ImageView findImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = findImageView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main Looper for a while, as the SDK's pool threads answer through it. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
