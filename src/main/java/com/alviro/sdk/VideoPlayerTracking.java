/*
 * Turns video player and controller events for a single playlist item into reports to that item's
 * ad URLs. setup arms the tracker with the item's URLs, and clear drops them before the next item
 * is set up. The impression and the START, quartile, COMPLETE and SKIP events go out at most once
 * per setup, using a flag per event. Pause, resume, mute, rewind, fullscreen and click reports are
 * sent every time they occur. Playback errors are mapped to a numeric code and sent to the error
 * URL.
 */
package com.alviro.sdk;

import android.media.MediaPlayer;
import android.util.Log;

import com.alviro.sdk.VAST.Ad.InLine.Creative.Tracking.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that is responsible for tracking video playback events. Report is triggered only for one
 * playlist item provided in setup and until clear is called. The impression and the start,
 * quartile, complete and skip events are reported only once.
 */
class VideoPlayerTracking implements VideoPlayerView.Listener, VideoPlayerControllerView.Listener {
    private List<String> impressionUrls;
    private boolean impressionSent;
    private List<String> clickTrackingUrls;
    private Map<Event, List<String>> trackingEventsUrls;
    /**
     * Holds one entry per event key in trackingEventsUrls: false until that event has been sent
     * once, then true. Once-only events with no key are never sent.
     */
    private Map<Event, Boolean> trackingEventsFlags;
    private String errorUrl;

    public VideoPlayerTracking() {}

    /**
     * Must be called before playback events arrive. It resets impressionSent and rebuilds the
     * flags, so calling it again re-arms every once-only report. trackingEventsUrls must be
     * non-null because its keys are iterated.
     */
    public void setup(
            final List<String> impressionUrls,
            final List<String> clickTrackingUrls,
            final Map<Event, List<String>> trackingEventsUrls,
            final String errorUrl) {
        this.impressionUrls = impressionUrls;
        this.impressionSent = false;
        this.clickTrackingUrls = clickTrackingUrls;
        this.trackingEventsUrls = trackingEventsUrls;
        this.errorUrl = errorUrl;
        this.trackingEventsFlags = new HashMap<Event, Boolean>();
        for (Event e : trackingEventsUrls.keySet()) {
            trackingEventsFlags.put(e, false);
        }
    }

    /**
     * Uses an empty map rather than null for the flags, so sendTrackingEventOnce finds no key and
     * sends nothing until the next setup.
     */
    public void clear() {
        this.impressionUrls = null;
        this.impressionSent = false;
        this.clickTrackingUrls = null;
        this.trackingEventsUrls = null;
        this.errorUrl = null;
        this.trackingEventsFlags = new HashMap<Event, Boolean>();
    }

    @Override
    public void onSetVideoPath(VideoPlayerView videoPlayerView, String videoPath) {}

    @Override
    public void onPrepared(VideoPlayerView videoPlayerView) {}

    @Override
    public void onStart(VideoPlayerView videoPlayerView) {
        // On the first start, the impression goes out before START. Later starts, such as after a
        // pause, send neither.
        sendImpressionOnce();
        sendTrackingEventOnce(Event.START);
    }

    private static final float FIRST_QUARTILE_PERCENTAGE = 0.25f;
    private static final float MIDPOINT_PERCENTAGE = 0.5f;
    private static final float THIRD_QUARTILE_PERCENTAGE = 0.75f;

    @Override
    public void onProgress(VideoPlayerView videoPlayerView, int position, int duration) {
        // A zero or negative duration is skipped, since the ratio would be meaningless. With a
        // duration of 10000 ms, position 2600 gives 0.26 and sends FIRST_QUARTILE, while exactly
        // 2500 gives 0.25 and sends nothing because each test is strictly greater than. A jump
        // straight to 0.8 sends all three quartiles in order within one call.
        if (duration > 0) {
            final float progressPercentage = (float) position / (float) duration;
            if (progressPercentage > FIRST_QUARTILE_PERCENTAGE) {
                sendTrackingEventOnce(Event.FIRST_QUARTILE);
            }
            if (progressPercentage > MIDPOINT_PERCENTAGE) {
                sendTrackingEventOnce(Event.MIDPOINT);
            }
            if (progressPercentage > THIRD_QUARTILE_PERCENTAGE) {
                sendTrackingEventOnce(Event.THIRD_QUARTILE);
            }
        }
    }

    @Override
    public void onPause(VideoPlayerView videoPlayerView) {}

    @Override
    public void onCompletion(VideoPlayerView videoPlayerView) {
        sendTrackingEventOnce(Event.COMPLETE);
    }

    @Override
    public void onError(VideoPlayerView videoPlayerView, int what, int extra, int position) {
        // Format and decode failures report code 405, I/O failures 401, and anything else 900. The
        // format and I/O details come in extra.
        if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
                || extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            sendError(errorUrl, 405);
        } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            sendError(errorUrl, 401);
        } else {
            sendError(errorUrl, 900);
        }
    }

    @Override
    public void onSeekTo(VideoPlayerView videoPlayerView, int targetMsec) {}

    @Override
    public void onVolumeChanged(final float leftVolume, final float rightVolume) {}

    @Override
    public void onPauseResumeSelected(boolean pause) {
        // Pause and resume are reported on every press, with no once-only flag.
        if (pause) {
            sendTrackingEvent(Event.PAUSE);
        } else {
            sendTrackingEvent(Event.RESUME);
        }
    }

    @Override
    public void onMuteSelected(boolean mute) {
        if (mute) {
            sendTrackingEvent(Event.MUTE);
        } else {
            sendTrackingEvent(Event.UNMUTE);
        }
    }

    @Override
    public void onFullscreenSelected(boolean fullscreen) {}

    @Override
    public void onSeekStart() {}

    @Override
    public void onSeekEnd(int position, int newPosition) {
        // Only backward seeks are reported. For example, moving from 5000 to 3000 sends REWIND,
        // while a forward seek sends nothing.
        if (newPosition < position) {
            sendTrackingEvent(Event.REWIND);
        }
    }

    @Override
    public void onSkip() {
        // A skip is reported at most once per setup, even if onSkip fires again.
        sendTrackingEventOnce(Event.SKIP);
    }

    @Override
    public void onGoToAdsPage() {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, String.format("Tracking click. urls: %s", clickTrackingUrls));
        }
        // Click tracking is sent every time the ads page is opened.
        Utils.reportUrls(clickTrackingUrls);
    }

    /**
     * Each mode change sends two events: FULLSCREEN and EXPAND on entering fullscreen,
     * EXIT_FULLSCREEN and COLLAPSE on leaving it.
     */
    public void onVideoAdFullscreenModeChanged(
            VideoAdPlayerView sender, boolean newFullscreenMode, boolean fromUser) {
        if (newFullscreenMode) {
            sendTrackingEvent(Event.FULLSCREEN);
            sendTrackingEvent(Event.EXPAND);
        } else {
            sendTrackingEvent(Event.EXIT_FULLSCREEN);
            sendTrackingEvent(Event.COLLAPSE);
        }
    }

    @Override
    public void onControlsVisibilityChanged(boolean visible) {}

    // Private helper methods.

    private void sendImpressionOnce() {
        if (!impressionSent) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, String.format("Impression. urls: %s", impressionUrls));
            }
            Utils.reportUrls(impressionUrls);
            impressionSent = true;
        }
    }

    private void sendTrackingEvent(final Event event) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(
                    this,
                    String.format(
                            "Tracking event: %s. urls: %s",
                            event.getName(),
                            trackingEventsUrls != null ? trackingEventsUrls.get(event) : "null"));
        }
        // Sends nothing once clear has run, or when the item has no URLs for this event.
        if (trackingEventsUrls != null && trackingEventsUrls.containsKey(event)) {
            Utils.reportUrls(trackingEventsUrls.get(event));
        }
    }

    /**
     * Returns whether the event was sent. The flag is set only after a send, so a second call for
     * the same event returns false.
     */
    private boolean sendTrackingEventOnce(final Event event) {
        // The containsKey check comes before get, so unboxing never meets a missing key; every
        // stored value is an explicit true or false.
        boolean shouldSend =
                trackingEventsFlags != null
                        && trackingEventsFlags.containsKey(event)
                        && trackingEventsFlags.get(event) == false;
        if (shouldSend) {
            sendTrackingEvent(event);
            trackingEventsFlags.put(event, true);
        }
        return shouldSend;
    }

    private void sendError(final String url, final int errorCode) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Error. url: " + url + ", errorCode: " + errorCode);
        }
        // With no error URL set, as after clear, nothing is reported. The error code replaces the
        // URL's error macro there.
        VASTUtils.sendVastError(url, errorCode);
    }
}
