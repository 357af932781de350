package com.alviro.example;

import android.os.Looper;

import com.alviro.sdk.AdActivity;
import com.alviro.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

        // The native ad: the user taps its button, the browser opens (AdActivity), the user comes back.
        activity.nativeAd.findViewWithTag("cta").performClick();
        AdActivity screen = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause().resume().pause().get();
        System.out.println("native: browser opens " + shadowOf(screen).getNextStartedActivity().getData());
        idle(500);

        server.stop();
        System.out.println("Requests the ad server got:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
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
