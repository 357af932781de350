/*
 * Builds the overlay of player controls from code and keeps it in step with a VideoPlayerView.
 * Each button click only calls the listeners, in the order they were added; the toggles send the
 * opposite of the state last recorded. Labels and fields change only when player events arrive
 * through the Listener methods here or through onVideoAdFullscreenModeChanged. The seek bar
 * follows onProgress and onSeekTo, and it tracks the furthest position played, which caps dragging
 * when fast forward is locked. A skip offset reveals Skip, and a tap on the frame outside the
 * buttons toggles the bar.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The controls laid over a VideoPlayerView: a bar with pause, seek, mute and fullscreen, plus
 * Skip and Learn more buttons. It only reports the user's choices to its listeners, in the order
 * they were added, and follows the player's events to show the current state. A tap outside the
 * buttons shows or hides the bar.
 */
class VideoPlayerControllerView extends FrameLayout implements VideoPlayerView.Listener {

    /**
     * The view never acts on these choices itself. A listener that wants the change must apply it
     * to the player, whose events then update the labels. onPauseResumeSelected gets true when
     * playback was last seen running. onSeekEnd gets the player position at drag start and the
     * released bar position.
     */
    public interface Listener {
        void onPauseResumeSelected(boolean pause);
        void onMuteSelected(boolean mute);
        void onFullscreenSelected(boolean fullscreen);
        void onSeekStart();
        void onSeekEnd(int position, int newPosition);
        void onSkip();
        void onGoToAdsPage();
        void onControlsVisibilityChanged(boolean visible);
    }

    /**
     * ARGB fill shared by the bar and the debug text; alpha 0x80 makes it about half opaque.
     */
    private static final int CONTROLS_BACKGROUND_COLOR = 0x80000000;

    /**
     * Listeners are called in the order they were added. Adding one twice calls it twice, and
     * nothing here removes one.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    private VideoPlayerView videoPlayerView;

    private LinearLayout controlsView;
    private Button pauseResumeButton;
    private SeekBar seekBar;
    private Button muteButton;
    private Button fullscreenButton;
    private Button skipButton;
    private Button goToAdsPageButton;
    private TextView debugView;

    /**
     * playing, muted and fullscreen hold the last state reported by player or fullscreen events.
     * They only feed the labels and what the toggle buttons send.
     */
    private boolean playing;
    private boolean muted;
    private boolean fullscreen;
    /**
     * Starts true because the controls bar is added visible.
     */
    private boolean controlsVisible = true;
    /**
     * True from touch start to touch stop on the seek bar; while true, onProgress does not move
     * the thumb.
     */
    private boolean seeking;
    /**
     * Player position when the current drag began, sent as the first argument of onSeekEnd.
     */
    private int seekStartPosition;
    private boolean lockFastForward;
    /**
     * Furthest position in ms known to be played for the current path. It is raised by onProgress,
     * onSeekTo and the start of a drag, and reset to 0 by onSetVideoPath.
     */
    private int maxPlayedPosition;
    /**
     * Defaults to 0, so Skip never appears until a positive offset is set.
     */
    private int skipOffsetMillis;
    private boolean debug;

    /**
     * The bar goes at the bottom with pause, seek, mute and fullscreen. Skip sits at the right
     * middle, Learn more at the top, and the debug text at the top center. Later children of this
     * FrameLayout are drawn above earlier ones.
     */
    public VideoPlayerControllerView(Context context, VideoPlayerView videoPlayerView, boolean goToAdsButtonOnLeft) {
        super(context);
        this.videoPlayerView = videoPlayerView;

        controlsView = new LinearLayout(context);
        controlsView.setOrientation(LinearLayout.HORIZONTAL);
        controlsView.setGravity(Gravity.CENTER_VERTICAL);
        controlsView.setBackgroundColor(CONTROLS_BACKGROUND_COLOR);

        pauseResumeButton = new Button(context);
        pauseResumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : listeners) {
                    // Passes playing, so a running video asks for pause (true) and a stopped one
                    // asks for resume (false).
                    listener.onPauseResumeSelected(playing);
                }
            }
        });
        controlsView.addView(pauseResumeButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        // Stays disabled until onPrepared, since there is no duration to seek within before then.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(createOnSeekBarChangeListener());
        // Width 0 with weight 1 gives the seek bar all the width the buttons leave.
        controlsView.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        muteButton = new Button(context);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes only when the player reports the new volume.
                for (Listener listener : listeners) {
                    listener.onMuteSelected(!muted);
                }
            }
        });
        controlsView.addView(muteButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        fullscreenButton = new Button(context);
        // Hidden until setFullscreenButtonVisible(true).
        fullscreenButton.setVisibility(View.GONE);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : listeners) {
                    // The label flips only when onVideoAdFullscreenModeChanged later reports the
                    // new mode.
                    listener.onFullscreenSelected(!fullscreen);
                }
            }
        });
        controlsView.addView(fullscreenButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        final LayoutParams controlsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controlsLayoutParams.gravity = Gravity.BOTTOM;
        addView(controlsView, controlsLayoutParams);

        skipButton = new Button(context);
        skipButton.setText("Skip");
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : listeners) {
                    listener.onSkip();
                }
            }
        });
        final LayoutParams skipLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        skipLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(skipButton, skipLayoutParams);

        goToAdsPageButton = new Button(context);
        goToAdsPageButton.setText("Learn more");
        goToAdsPageButton.setVisibility(View.GONE);
        goToAdsPageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : listeners) {
                    listener.onGoToAdsPage();
                }
            }
        });
        final LayoutParams goToAdsPageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // goToAdsButtonOnLeft picks the top corner for Learn more.
        goToAdsPageLayoutParams.gravity = Gravity.TOP | (goToAdsButtonOnLeft ? Gravity.LEFT : Gravity.RIGHT);
        addView(goToAdsPageButton, goToAdsPageLayoutParams);

        debugView = new TextView(context);
        debugView.setTextColor(Color.WHITE);
        debugView.setBackgroundColor(CONTROLS_BACKGROUND_COLOR);
        debugView.setVisibility(View.GONE);
        final LayoutParams debugLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        debugLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(debugView, debugLayoutParams);

        // A tap that no button takes shows or hides the controls bar.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controlsVisible = !controlsVisible;
                controlsView.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
                for (Listener listener : listeners) {
                    listener.onControlsVisibilityChanged(controlsVisible);
                }
            }
        });

        // All flags start false, so the first labels read Play, Mute and Fullscreen.
        updateLabels();
    }

    private SeekBar.OnSeekBarChangeListener createOnSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
                // The player's own position is newer than the last progress tick, and it has
                // been played, so fast forward may reach it.
                seekStartPosition = videoPlayerView.getCurrentPosition();
                maxPlayedPosition = Math.max(maxPlayedPosition, seekStartPosition);
                for (Listener listener : listeners) {
                    listener.onSeekStart();
                }
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Example: with the lock on and 12000 played, a drag to 20000 puts the thumb back
                // at 12000. That setProgress call arrives with fromUser false, so it is not
                // clamped again, and release reports 12000.
                if (fromUser && lockFastForward && progress > maxPlayedPosition) {
                    bar.setProgress(maxPlayedPosition);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                // Read after any clamping, so listeners get the position the thumb actually ended
                // on.
                final int newPosition = bar.getProgress();
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(VideoPlayerControllerView.this, "Seek from " + seekStartPosition + " to " + newPosition);
                }
                for (Listener listener : listeners) {
                    listener.onSeekEnd(seekStartPosition, newPosition);
                }
            }
        };
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** When true, the seek bar does not go past the furthest position played of this item. */
    public void setLockFastForward(boolean lockFastForward) {
        // Applies from the next drag on; a position already reached is not re-checked.
        this.lockFastForward = lockFastForward;
    }

    /** The Skip button appears once playback reaches this position; 0 or less: never. */
    public void setSkipOffsetMillis(int skipOffsetMillis) {
        this.skipOffsetMillis = skipOffsetMillis;
        // Skip is hidden again, so a new offset starts hidden. Example with 5000: a tick at 4990
        // keeps it hidden, and one at 5010 shows it.
        skipButton.setVisibility(View.GONE);
    }

    public void setGoToAdsPageButtonVisible(boolean visible) {
        goToAdsPageButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Records the mode for the fullscreen label and for what the button sends next; the other
     * arguments are not used here.
     */
    public void onVideoAdFullscreenModeChanged(VideoAdPlayerView sender, boolean fullscreen, boolean fromButton) {
        this.fullscreen = fullscreen;
        updateLabels();
    }

    public boolean isFullscreenButtonVisible() {
        return fullscreenButton.getVisibility() == View.VISIBLE;
    }

    public void setFullscreenButtonVisible(boolean visible) {
        fullscreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** In debug mode the position, duration and furthest position played are shown on top. */
    public void setDebug(boolean debug) {
        this.debug = debug;
        debugView.setVisibility(debug ? View.VISIBLE : View.GONE);
        // Refreshes the text at once, not only on the next progress tick.
        updateDebugView();
    }

    @Override
    public void onSetVideoPath(VideoPlayerView videoPlayerView, String path) {
        // A new item starts from the beginning, with nothing played yet.
        maxPlayedPosition = 0;
        // The thumb resets and seeking is blocked until the new item is prepared.
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        updateDebugView();
    }

    @Override
    public void onStart(VideoPlayerView videoPlayerView) {
        playing = true;
        updateLabels();
    }

    @Override
    public void onPause(VideoPlayerView videoPlayerView) {
        playing = false;
        updateLabels();
    }

    @Override
    public void onSeekTo(VideoPlayerView videoPlayerView, int msec) {
        // A seek made by the player itself, such as a retry resuming where an error stopped it,
        // counts as played.
        maxPlayedPosition = Math.max(maxPlayedPosition, msec);
        // Shows msec against the player's current duration.
        showPosition(msec, videoPlayerView.getDuration());
    }

    @Override
    public void onPrepared(VideoPlayerView videoPlayerView) {
        final int duration = videoPlayerView.getDuration();
        // A duration of 0 or less keeps the bar's previous maximum.
        if (duration > 0) {
            seekBar.setMax(duration);
        }
        seekBar.setEnabled(true);
        // A newly prepared player plays at full volume.
        muted = false;
        updateLabels();
    }

    @Override
    public void onCompletion(VideoPlayerView videoPlayerView) {
        // Completion and errors both leave the button offering Play; lastKnownPosition is not used
        // here.
        playing = false;
        updateLabels();
    }

    @Override
    public void onError(VideoPlayerView videoPlayerView, int what, int extra, int lastKnownPosition) {
        playing = false;
        updateLabels();
    }

    @Override
    public void onProgress(VideoPlayerView videoPlayerView, int position, int duration) {
        // The maximum is raised even during a drag, so the clamp limit keeps up with playback.
        maxPlayedPosition = Math.max(maxPlayedPosition, position);
        // While the user drags the thumb, the bar shows the thumb, not the player.
        if (!seeking) {
            showPosition(position, duration);
        }
        // Once shown, Skip stays visible until setSkipOffsetMillis runs again.
        if (skipOffsetMillis > 0 && position >= skipOffsetMillis) {
            skipButton.setVisibility(View.VISIBLE);
        }
        updateDebugView();
    }

    @Override
    public void onVolumeChanged(float left, float right) {
        // Muted only when both channels are 0: 0 and 0 gives Unmute, while 0 and 0.5 gives Mute.
        muted = left == 0 && right == 0;
        updateLabels();
    }

    /** The duration is set first, so the position is not cut to the bar's previous maximum. */
    private void showPosition(int position, int duration) {
        // With a duration of 0 or less the old maximum stays, and a larger position is cut to it.
        if (duration > 0) {
            seekBar.setMax(duration);
        }
        seekBar.setProgress(position);
        updateDebugView();
    }

    private void updateLabels() {
        // Labels name the action a tap asks for: Pause while playing, Unmute while muted.
        pauseResumeButton.setText(playing ? "Pause" : "Play");
        muteButton.setText(muted ? "Unmute" : "Mute");
        fullscreenButton.setText(fullscreen ? "Exit fullscreen" : "Fullscreen");
    }

    private void updateDebugView() {
        if (debug) {
            // Example text: "4000 / 30000 ms, played 4500 ms". It is built only in debug mode.
            debugView.setText(seekBar.getProgress() + " / " + seekBar.getMax() + " ms, played " + maxPlayedPosition + " ms");
        }
    }
}
