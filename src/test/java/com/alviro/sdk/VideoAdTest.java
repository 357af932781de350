/*
 * Robolectric tests drive VideoAdView and NativeVideoInterstitialAd against the local ad server
 * and play the MediaPlayer's role by hand. The helpers fire the VideoView shadow's prepared,
 * completion and error listeners, or seek and advance the main looper so the progress tick runs.
 * Each test then checks two things: which URL the VideoView is pointed at, and which request lines
 * the server recorded, such as tracking GETs and POSTs to /site/. complete, fail and progress pass
 * the listeners whatever player prepare stored last.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoAdTest extends Host {

    /**
     * Matches the label exactly. Buttons whose label follows their state ("Pause"/"Play",
     * "Mute"/"Unmute") are found only under their current label. With no match the test fails with
     * an AssertionError rather than returning null.
     */
    static Button button(View root, String word) {
        for (Button b : all(root, Button.class)) {
            if (b.getText().toString().equals(word)) {
                return b;
            }
        }
        throw new AssertionError("no button " + word);
    }

    /**
     * The path the SDK last gave the VideoView, as its shadow recorded it. isPlaying compares it
     * with the server's base URL plus a file name.
     */
    static String playing(View root) {
        return shadowOf(find(root, VideoView.class)).getVideoPath();
    }

    /** The player that VideoView would hold; the SDK keeps it only weakly. */
    static MediaPlayer mediaPlayer;

    /** The MediaPlayer's part: the video is prepared with this duration. */
    static void prepare(View root, int duration) {
        // The duration is set on the shadow before the prepared listener runs, so it is already in
        // place when the SDK reacts to onPrepared.
        ShadowVideoView player = shadowOf(find(root, VideoView.class));
        player.setDuration(duration);
        // Each call makes a fresh player. complete, fail and progress hand this same instance to
        // their listeners.
        mediaPlayer = new MediaPlayer();
        player.getOnPreparedListener().onPrepared(mediaPlayer);
    }

    /** The MediaPlayer's part: the video plays to its end. */
    static void complete(View root) {
        shadowOf(find(root, VideoView.class)).getOnCompletionListener().onCompletion(mediaPlayer);
    }

    /** The MediaPlayer's part: playback fails with the error what and its detail extra. */
    static void fail(View root, int what, int extra) {
        shadowOf(find(root, VideoView.class)).getOnErrorListener().onError(mediaPlayer, what, extra);
    }

    /** The MediaPlayer's part: playback reaches position, and the player's progress tick runs. */
    static void progress(View root, int position) {
        // seekTo moves the shadow's current position. idleFor then advances the main looper clock
        // by 1600 ms, so delayed tasks posted within that window run.
        find(root, VideoView.class).seekTo(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    /**
     * Wrapped in a Callable so that idleUntil can poll it. Tests also call it directly for an
     * immediate check.
     */
    static Callable<Boolean> isPlaying(final View root, final String file) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return (server.baseUrl() + file).equals(playing(root));
            }
        };
    }

    /**
     * Counts recorded lines containing part as a substring; a line counts once even if part occurs
     * twice in it. Lines read "METHOD path form", so "POST /site/" counts ad requests.
     */
    static int count(String part) {
        int n = 0;
        for (String line : server.requests()) {
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }

    /**
     * Records callbacks in order as strings, so a whole sequence can be checked against one list
     * toString.
     */
    static class Events implements VideoAdView.Listener {
        final List<String> names = new ArrayList<>();

        public void onVideoAdFullscreenModeChanged(VideoAdView sender, boolean fullscreen, boolean fromUser) {
            names.add("fullscreen " + fullscreen + " " + fromUser);
        }

        public void onVideoAdControlsVisibilityChanged(VideoAdView sender, boolean visible) {
            names.add("controls " + visible);
        }
    }

    VideoAdView videoAdView(Activity activity) {
        // The site token and the content URL on the local server. The pre-roll and post-roll are
        // requested for this view.
        VideoAdView view = new VideoAdView(activity, "video-site", server.baseUrl() + "movie.mp4");
        activity.setContentView(view);
        return view;
    }

    @Test
    public void playsPreRollVideoPostRollThenReplays() throws Exception {
        Activity activity = BannerTest.activity();
        VideoAdView view = videoAdView(activity);

        idleUntil(isPlaying(view, "pre_roll.mp4"));
        // Joining the first two lines checks both ad POSTs, whichever was sent first.
        String pre = server.requests().get(0) + server.requests().get(1);
        assertTrue(pre, pre.contains("banner_type=video_pre_roll") && pre.contains("banner_type=video_post_roll"));
        assertTrue(pre, pre.contains("format=xml"));
        prepare(view, 10000);
        complete(view);
        awaitRequest("GET /track/pre/complete");
        // Checked at once after the pre-roll completes: the movie starts without waiting for
        // further work.
        assertTrue(isPlaying(view, "movie.mp4").call());
        prepare(view, 60000);
        complete(view);
        assertTrue(isPlaying(view, "post_roll.mp4").call());
        prepare(view, 10000);
        complete(view);
        awaitRequest("GET /track/post/complete");

        // The replay control is the view's ImageButton, and its parent is the overlay whose
        // visibility the test follows.
        ImageButton replay = find(view, ImageButton.class);
        View overlay = (View) replay.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(replay.getDrawable());
        replay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(isPlaying(view, "movie.mp4").call());
        prepare(view, 60000);
        complete(view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        settle();
        // Still two after the replay, so replaying goes straight to the movie without asking for
        // the ads again.
        assertEquals(2, count("POST /site/"));
    }

    @Test
    public void withNoAdTheVideoPlaysAlone() throws Exception {
        serve("video_pre_roll.xml", null);
        serve("video_post_roll.xml", null);
        VideoAdView view = videoAdView(BannerTest.activity());
        idleUntil(isPlaying(view, "movie.mp4"));
        prepare(view, 60000);
        complete(view);
        ImageButton replay = find(view, ImageButton.class);
        assertEquals(View.VISIBLE, ((View) replay.getParent()).getVisibility());

        // Resetting the path first means the idleUntil below passes only once the replay sets
        // movie.mp4 anew, not on the old value.
        find(view, VideoView.class).setVideoPath("none");
        replay.performClick();
        idleUntil(isPlaying(view, "movie.mp4"));
        // Four POSTs: two at load and two more on replay, because with no ad found the replay asks
        // again.
        assertEquals(4, count("POST /site/"));
    }

    @Test
    public void tracksPlaybackAndControls() throws Exception {
        Activity activity = BannerTest.activity();
        VideoAdView view = videoAdView(activity);
        Events events = new Events();
        view.setListener(events);
        // The Fullscreen button is clicked later, so it must be shown.
        view.setFullscreenButtonVisible(true);
        idleUntil(isPlaying(view, "pre_roll.mp4"));
        prepare(view, 10000);
        awaitRequest("GET /track/pre/impression");
        awaitRequest("GET /track/pre/start");

        // With a 10000 ms duration, 2600 passes 25% (2500), 5100 passes 50% (5000) and 7600 passes
        // 75% (7500). This gives firstQuartile, midpoint and thirdQuartile in turn.
        progress(view, 2600);
        awaitRequest("GET /track/pre/firstQuartile");
        Button skip = button(view, "Skip");
        // Still hidden at 2600 ms; at 5100 ms it is visible (checked below).
        assertEquals(View.GONE, skip.getVisibility());
        progress(view, 5100);
        awaitRequest("GET /track/pre/midpoint");
        progress(view, 7600);
        awaitRequest("GET /track/pre/thirdQuartile");

        button(view, "Pause").performClick();
        awaitRequest("GET /track/pre/pause");
        button(view, "Play").performClick();
        awaitRequest("GET /track/pre/resume");
        button(view, "Mute").performClick();
        awaitRequest("GET /track/pre/mute");
        button(view, "Unmute").performClick();
        awaitRequest("GET /track/pre/unmute");

        SeekBar seekBar = find(view, SeekBar.class);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Drags the bar: 9000 lies past the furthest point played, so the listener sets the
        // progress back to 7600. Releasing at 1000 seeks the video there and sends rewind.
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(9000);
        seek.onProgressChanged(seekBar, 9000, true);
        assertEquals(7600, seekBar.getProgress());
        seekBar.setProgress(1000);
        seek.onStopTrackingTouch(seekBar);
        awaitRequest("GET /track/pre/rewind");
        assertEquals(1000, find(view, VideoView.class).getCurrentPosition());

        button(view, "Fullscreen").performClick();
        awaitRequest("GET /track/pre/fullscreen");
        assertTrue(view.isFullscreenMode());
        button(view, "Exit fullscreen").performClick();
        awaitRequest("GET /track/pre/exitFullscreen");
        find(view, VideoPlayerControllerView.class).performClick();
        // Both fullscreen changes are reported as fromUser true. Tapping the controller view then
        // hides the controls.
        assertEquals("[fullscreen true true, fullscreen false true, controls false]", events.names.toString());

        button(view, "Learn more").performClick();
        awaitRequest("GET /track/pre/click");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Learn more starts AdActivity with command 1 and the click URL. The opener then starts an
        // activity whose data is that URL.
        assertEquals(1, intent.getIntExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, -1));
        assertEquals(server.baseUrl() + "click/pre", intent.getStringExtra(AdActivityOpenUrl.INTENT_EXTRA_URL));
        AdActivity opener = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals(server.baseUrl() + "click/pre", shadowOf(opener).getNextStartedActivity().getDataString());

        // After the rewind to 1000, reaching 5100 again shows Skip. Skipping moves to the movie
        // without sending the complete event.
        progress(view, 5100);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        awaitRequest("GET /track/pre/skip");
        assertTrue(isPlaying(view, "movie.mp4").call());
        assertEquals(0, count("/track/pre/complete"));
    }

    @Test
    public void mediaErrorSendsTheErrorUrlAndMovesOn() throws Exception {
        // The post-roll stub's URL-encoded macro is made literal here. The error URL below still
        // has its code filled in.
        serve("video_post_roll.xml", new String(Files.readAllBytes(new File("stubs/ads/video_post_roll.xml").toPath()),
                StandardCharsets.UTF_8).replace("%5BERRORCODE%5D", "[ERRORCODE]"));
        VideoAdView view = videoAdView(BannerTest.activity());
        idleUntil(isPlaying(view, "pre_roll.mp4"));
        // For the pre-roll, an unknown error with extra MEDIA_ERROR_IO is reported as code 401, as
        // asserted. The playlist then moves on to the movie rather than stopping.
        fail(view, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        awaitRequest("GET /track/pre/error?code=401");
        assertTrue(isPlaying(view, "movie.mp4").call());

        prepare(view, 60000);
        // The movie fails at 3000 ms. It shows a retry overlay instead of skipping ahead.
        progress(view, 3000);
        fail(view, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        View retry = null;
        // The parent of the last TextView reading "Tap to retry" is taken as the clickable
        // overlay.
        for (TextView text : all(view, TextView.class)) {
            retry = text.getText().toString().contains("Tap to retry") ? (View) text.getParent() : retry;
        }
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Resetting the path lets the next assertion prove that retry set movie.mp4 again.
        find(view, VideoView.class).setVideoPath("none");
        retry.performClick();
        assertTrue(isPlaying(view, "movie.mp4").call());
        prepare(view, 60000);
        // Retry resumes from the position reached before the error, 3000 ms.
        assertEquals(3000, find(view, VideoView.class).getCurrentPosition());

        complete(view);
        assertTrue(isPlaying(view, "post_roll.mp4").call());
        // A malformed-media error on the post-roll is reported as code 405.
        fail(view, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        awaitRequest("GET /track/post/error?code=405");
    }

    @Test
    public void adsRemovedDuringPlaybackLeaveTheRestOfThePlaylist() throws Exception {
        VideoAdView view = videoAdView(BannerTest.activity());
        idleUntil(isPlaying(view, "pre_roll.mp4"));
        // Removed while the pre-roll plays: that ad still finishes, but no post-roll follows the
        // movie, and the replay overlay appears.
        find(view, VideoAdPlayerView.class).removeAdsFromPlaylist();
        prepare(view, 10000);
        complete(view);
        assertTrue(isPlaying(view, "movie.mp4").call());
        prepare(view, 60000);
        complete(view);
        assertEquals(View.VISIBLE, ((View) find(view, ImageButton.class).getParent()).getVisibility());
    }

    @Test
    public void unusableOrBrokenAdsLeaveTheVideoAlone() throws Exception {
        // The pre-roll offers only a video/webm file, and the post-roll answer is HTML rather than
        // VAST. With neither usable, the movie plays alone, and the VAST error URL is hit with
        // code 403.
        serve("video_pre_roll.xml", "<VAST><Error>{server}track/vast-error?code=[ERRORCODE]</Error><Ad><InLine><Creatives>"
                + "<Creative><Linear><MediaFiles><MediaFile type=\"video/webm\">{server}pre.webm</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        serve("video_post_roll.xml", "<html>not VAST</html>");
        VideoAdView view = videoAdView(BannerTest.activity());
        idleUntil(isPlaying(view, "movie.mp4"));
        awaitRequest("GET /track/vast-error?code=403");
        prepare(view, 60000);
        complete(view);
        assertEquals(View.VISIBLE, ((View) find(view, ImageButton.class).getParent()).getVisibility());
    }

    /**
     * Logs each listener callback by a short name, in the order received.
     */
    static class NativeEvents implements NativeVideoInterstitialAd.Listener {
        final List<String> names = new ArrayList<>();

        public void onAdLoad(NativeVideoInterstitialAd ad) { names.add("load"); }
        public void onAdLoadFailed(NativeVideoInterstitialAd ad) { names.add("failed"); }
        public void onAdPresentScreen(NativeVideoInterstitialAd ad) { names.add("present"); }
        public void onAdDismissScreen(NativeVideoInterstitialAd ad) { names.add("dismiss"); }
        public void onAdLeaveApplication(NativeVideoInterstitialAd ad) { names.add("leave"); }
        public void onAdClick(NativeVideoInterstitialAd ad) { names.add("click"); }

        /**
         * Gives idleUntil a condition that turns true once the named callback has arrived.
         */
        Callable<Boolean> has(final String name) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return names.contains(name);
                }
            };
        }
    }

    @Test
    public void nativeVideoInterstitialShowsPlayerEndCardAndClose() throws Exception {
        Activity activity = BannerTest.activity();
        final NativeVideoInterstitialAd ad = new NativeVideoInterstitialAd(activity, "native-site");
        NativeEvents events = new NativeEvents();
        ad.setListener(events);
        ad.setDebug(true);
        ad.loadAd();
        idleUntil(events.has("load"));
        String post = server.requests().get(0);
        // The first request is the ad POST, and it carries the interstitial banner type and the
        // debug flag.
        assertTrue(post, post.contains("banner_type=native-video_int") && post.contains("debug=true"));

        assertTrue(ad.show());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // show starts AdActivity with command 4.
        assertEquals(4, intent.getIntExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, -1));
        // The intent is sent through a Parcel and read back, so AdActivity gets only extras that
        // survive parceling.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        final View root = controller.get().getWindow().getDecorView();
        idleUntil(events.has("present"));
        awaitRequest("GET /track/native-video/tracking");
        assertTrue(isPlaying(root, "native_video.mp4").call());
        prepare(root, 10000);
        awaitRequest("GET /track/native-video/impression");

        // The last two ImageViews in traversal order are the end card and then the close button.
        List<ImageView> images = all(root, ImageView.class);
        final ImageView endCard = images.get(images.size() - 2);
        ImageView close = images.get(images.size() - 1);
        assertNotNull(close.getDrawable());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return endCard.getDrawable() != null;
            }
        });
        VideoAdPlayerView player = find(root, VideoAdPlayerView.class);
        int width = player.getLayoutParams().width;
        // The player keeps a 640:360 shape, so a width of 640 gives a height of 360.
        assertEquals(width * 360 / 640, player.getLayoutParams().height);
        button(root, "Fullscreen").performClick();
        awaitRequest("GET /track/native-video/fullscreen");
        assertEquals(View.GONE, endCard.getVisibility());
        // In fullscreen the end card is hidden and the player grows taller than that ratio allows.
        assertTrue(player.getLayoutParams().height > width * 360 / 640);
        button(root, "Exit fullscreen").performClick();
        assertEquals(View.VISIBLE, endCard.getVisibility());

        // Tapping the end card reports a click and opens the click URL from AdActivity.
        endCard.performClick();
        idleUntil(events.has("click"));
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(server.baseUrl() + "click/native-video", open.getDataString());

        // Close finishes the activity. dismiss arrives only after the controller runs it through
        // pause, stop and destroy, and the ad is then no longer ready.
        close.performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        idleUntil(events.has("dismiss"));
        assertEquals("[load, present, leave, click, dismiss]", events.names.toString());
        assertFalse(ad.isReady());
    }

    @Test
    public void nativeVideoInterstitialWhoseEndCardIsGoneStillPlays() throws Exception {
        Activity activity = BannerTest.activity();
        NativeVideoInterstitialAd ad = new NativeVideoInterstitialAd(activity, "native-site");
        NativeEvents events = new NativeEvents();
        ad.setListener(events);
        ad.loadAd();
        idleUntil(events.has("load"));
        // The end card image is served as null only after the load, before show.
        serve("endcard.png", null);

        assertTrue(ad.show());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        View root = Robolectric.buildActivity(AdActivity.class, intent).setup().get().getWindow().getDecorView();
        // Waits for the server to record two GETs for the end card image.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return count("GET /endcard.png") == 2;
            }
        });
        settle();
        assertTrue(isPlaying(root, "native_video.mp4").call());
        List<ImageView> images = all(root, ImageView.class);
        // The end card stays without a drawable, while the video plays on regardless.
        assertNull(images.get(images.size() - 2).getDrawable());
    }
}
