package com.alviro.example;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alviro.sdk.AdActivity;

import com.alviro.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

        // The system starts the interstitial's AdActivity; the user taps its close button.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        ActivityController<AdActivity> interstitial = Robolectric.buildActivity(AdActivity.class, shown).setup();
        idle(500);
        System.out.println("interstitial on screen, tapping its close button");
        findImageView(interstitial.get().getWindow().getDecorView()).performClick();
        idle(500);
        interstitial.pause().stop().destroy();
        idle(500);

        server.stop();
        System.out.println("Requests the ad server got:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
    }

    /** The first ImageView under view: in the ad's screen, the creative's close button. */
    static ImageView findImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImageView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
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
