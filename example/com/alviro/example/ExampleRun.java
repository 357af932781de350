package com.alviro.example;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alviro.sdk.AdActivity;
import com.alviro.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        ActivityController<AdActivity> interstitial = startAdActivity(activity, 0);
        idle(500);
        System.out.println("host: an interstitial is on screen, the user taps its close button");
        find(interstitial.get().getWindow().getDecorView(), ImageView.class).get(0).performClick();
        idle(300);
        interstitial.pause().stop().destroy();
        interstitial = startAdActivity(activity, 0);
        idle(300);
        System.out.println("host: the next interstitial's creative calls close");
        creativeIn(interstitial.get().getWindow().getDecorView()).callBridge("close");
        idle(300);
        interstitial.pause().stop().destroy();
        idle(300);
        // The banner's creative expands (MRAID expand()) into AdActivity; the user closes it there.
        System.out.println("host: the banner's creative calls mraid.expand()");
        creativeIn(activity.banner).callBridge("expand");
        idle(300);
        ActivityController<AdActivity> expanded = startAdActivity(activity, 0);
        idle(300);
        System.out.println("host: the user taps the expanded creative's close button");
        find(expanded.get().getWindow().getDecorView(), ImageView.class).get(0).performClick();
        idle(300);
        expanded.pause().stop().destroy();
        idle(300);
        // A tap on the adapter's banner opens its click URL; the user comes back from the browser.
        System.out.println("host: tap on the adapter's banner");
        creativeIn(activity.adapter.getBannerView()).callBridge("open", server.baseUrl() + "click/adapter-banner");
        idle(300);
        ActivityController<AdActivity> click = startAdActivity(activity, 1);
        idle(300);
        System.out.println("host: browser started for " + shadowOf(click.get()).getNextStartedActivity().getData() + "; the user comes back");
        click.pause().stop().restart().start().resume();
        click.pause().stop().destroy();
        idle(300);
        // The native ad: the user taps its button, the browser opens (AdActivity), the user comes back.
        activity.nativeAd.findViewWithTag("cta").performClick();
        AdActivity screen = startAdActivity(activity, 1).pause().resume().pause().get();
        System.out.println("native: browser opens " + shadowOf(screen).getNextStartedActivity().getData());
        idle(500);
        playVideo(activity);
        showNativeVideo(activity);

        server.stop();
        System.out.println("Requests the ad server got:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
    }

    /** Intents the app started and the run has not yet acted on. */
    static final List<Intent> started = new ArrayList<Intent>();

    /** Starts the next AdActivity the SDK asked for with that command, as Android would. */
    static ActivityController<AdActivity> startAdActivity(Activity from, int command) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getIntExtra("com.alviro.sdk.AdActivity.CommandId", -1) == command) {
                started.remove(intent);
                return Robolectric.buildActivity(AdActivity.class, intent).setup();
            }
        }
        throw new IllegalStateException("no AdActivity with command " + command);
    }

    /** The host's part of the creative's WebView inside view. */
    static HostWebView creativeIn(View view) {
        return (HostWebView) Shadow.extract(find(view, WebView.class).get(0));
    }

    /** The MediaPlayer's part for the VideoAdView: pre-roll, video and post-roll each play to the end. */
    static void playVideo(ExampleActivity activity) throws InterruptedException {
        ShadowVideoView player = shadowOf(find(activity.video, VideoView.class).get(0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        for (int i = 0; i < 3; i++) {
            System.out.println("video: playing " + player.getVideoPath());
            player.setDuration(10000);
            player.getOnPreparedListener().onPrepared(mediaPlayer);
            player.getOnCompletionListener().onCompletion(mediaPlayer);
        }
        View replay = (View) find(activity.video, ImageButton.class).get(0).getParent();
        System.out.println("video: replay overlay " + (replay.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        idle(500);
    }

    /**
     * The AdActivity the native video interstitial started: its video is prepared, the user goes
     * fullscreen and back, taps the end card, then the close button.
     */
    static void showNativeVideo(ExampleActivity activity) throws InterruptedException {
        ActivityController<AdActivity> screen = startAdActivity(activity, 4);
        View root = screen.get().getWindow().getDecorView();
        ShadowVideoView player = shadowOf(find(root, VideoView.class).get(0));
        System.out.println("nativeVideo: playing " + player.getVideoPath());
        player.setDuration(10000);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        idle(1000);
        List<ImageView> images = find(root, ImageView.class);
        ImageView endCard = images.get(images.size() - 2);
        System.out.println("nativeVideo: end card " + (endCard.getDrawable() != null ? "downloaded" : "missing"));
        tap(root, "Fullscreen");
        System.out.println("nativeVideo: fullscreen, end card " + (endCard.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        tap(root, "Exit fullscreen");
        endCard.performClick();
        System.out.println("nativeVideo: end card opened " + shadowOf(screen.get()).getNextStartedActivity().getDataString());
        images.get(images.size() - 1).performClick();
        screen.pause().stop().destroy();
        idle(1000);
    }

    static void tap(View root, String word) {
        for (Button button : find(root, Button.class)) {
            if (button.getText().toString().equals(word)) {
                button.performClick();
            }
        }
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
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
