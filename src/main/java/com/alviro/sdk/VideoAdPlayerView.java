/*
 * Plays a list of video items in one view that stacks a player, its controls, a replay screen and
 * an error screen. Items are taken one at a time from an iterator over the playlist that is
 * created on first use. Completion, skip, a skippable error or a replay tap with no strategy moves
 * to the next item, and running out of items shows the replay screen. Player callbacks set the
 * start offset and the retry state kept in the started, handlingError, seekToMsecOnStart and
 * positionOnError fields, while control callbacks become player calls.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.List;

class VideoAdPlayerView extends FrameLayout {

  public interface Listener {
    void onAdPresentScreen(VideoAdPlayerView adView);
    void onAdDismissScreen(VideoAdPlayerView adView);
    void onAdLeaveApplication(VideoAdPlayerView adView);
  }

  public interface UIChangeListener {
    void onVideoAdControlsVisibilityChanged(VideoAdPlayerView adView, boolean visible);
    /**
     * fullscreenBtn is true when the change came from the controls' fullscreen button, and false
     * when it came through the public setFullscreenMode(boolean).
     */
    void onVideoAdFullscreenModeChanged(VideoAdPlayerView adView, boolean fullscreen, boolean fullscreenBtn);
  }

  /**
   * When set, a tap on the replay button calls this instead of restarting the playlist at its
   * first item.
   */
  public interface ReplayStrategy {
    void onVideoReplay(VideoAdPlayerView adView);
  }

  private static final int REPLAY_VIEW_BACKGROUND_COLOR = Color.BLACK;

  private List<VideoPlayerPlaylistItem> playlist = new ArrayList<VideoPlayerPlaylistItem>();
  /**
   * Null until the first playNext and again after the list runs out; removeAdsFromPlaylist only
   * rebuilds it while it is non-null.
   */
  private Iterator<VideoPlayerPlaylistItem> playlistIterator;
  /**
   * Item being played or retried; set to null when the list runs out, after which playAgain only
   * logs and the go-to-ads action does nothing.
   */
  private VideoPlayerPlaylistItem playlistCurrentItem;
  private VideoPlayerTracking tracking;
  private VideoPlayerView videoPlayerView;
  private VideoPlayerControllerView videoPlayerControllerView;
  private FrameLayout replayView;
  private FrameLayout errorView;
  private AdActivityPresenter adActivityPresenter;
  private Listener listener;
  private UIChangeListener uiChangeListener;
  private ReplayStrategy replayStrategy;
  private ErrorViewClickListener errorViewClickListener;
  /**
   * False until the current item's first prepare, which applies seekToMsecOnStart; completion and
   * error reset it so the next prepare seeks again.
   */
  private boolean started;
  /**
   * True from the first unskippable error until a prepare succeeds, so repeated failed retries
   * keep the position of that first error.
   */
  private boolean handlingError;
  private boolean fullscreenMode;
  private boolean debug;
  /**
   * Start offset for the item last passed to playItem, read later in onPrepared.
   */
  private int seekToMsecOnStart;
  private int positionOnError;

  public VideoAdPlayerView(Context context) {
    this(context, false);
  }

  public VideoAdPlayerView(Context context, boolean goToAdsButtonOnLeft) {
    super(context);

    // Children are added bottom to top, so the controls draw over the video and the replay and
    // error screens, once made visible, cover both.
    videoPlayerView = new VideoPlayerView(context);
    FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    videoLayoutParams.gravity = Gravity.CENTER;
    addView(videoPlayerView, videoLayoutParams);

    videoPlayerControllerView = new VideoPlayerControllerView(context, videoPlayerView, goToAdsButtonOnLeft);
    FrameLayout.LayoutParams controllerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    controllerLayoutParams.gravity = Gravity.CENTER;
    addView(videoPlayerControllerView, controllerLayoutParams);

    ImageButton replayImageButton = new ImageButton(context);
    StateListDrawable replayButtonIcon = new StateListDrawable();
    replayButtonIcon.addState(
        new int[]{android.R.attr.state_pressed},
        Res.getDrawable(context, "replay_pressed.png"));
    replayButtonIcon.addState(
        new int[]{},
        Res.getDrawable(context, "replay.png"));
    replayImageButton.setImageDrawable(replayButtonIcon);
    replayImageButton.setPadding(0, 0, 0, 0);
    replayImageButton.setBackgroundColor(Color.TRANSPARENT);
    // After the playlist ends the iterator is null, so playNext here starts again from the first
    // item.
    replayImageButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        hideReplayView();
        if (VideoAdPlayerView.this.replayStrategy != null) {
          VideoAdPlayerView.this.replayStrategy.onVideoReplay(VideoAdPlayerView.this);
        }
        else {
          playNext();
        }
      }
    });

    replayView = new FrameLayout(context);
    replayView.setBackgroundColor(REPLAY_VIEW_BACKGROUND_COLOR);
    replayView.setVisibility(FrameLayout.GONE);
    FrameLayout.LayoutParams replayIconLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    replayIconLayoutParams.gravity = Gravity.CENTER;
    replayView.addView(replayImageButton, replayIconLayoutParams);
    FrameLayout.LayoutParams replayViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    replayViewLayoutParams.gravity = Gravity.CENTER;
    addView(replayView);

    TextView errorText = new TextView(context);
    errorText.setText("An error occured during play.\nTap to retry.");
    errorText.setGravity(Gravity.CENTER);

    errorView = new FrameLayout(context);
    errorView.setBackgroundColor(REPLAY_VIEW_BACKGROUND_COLOR);
    errorView.setVisibility(FrameLayout.GONE);
    // Kept as a field so showErrorView can store the retry position on it before the screen is
    // shown.
    errorViewClickListener = new ErrorViewClickListener();
    errorView.setOnClickListener(errorViewClickListener);
    FrameLayout.LayoutParams errorTextLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    errorTextLayoutParams.gravity = Gravity.CENTER;
    errorView.addView(errorText, errorTextLayoutParams);
    FrameLayout.LayoutParams errorViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    errorViewLayoutParams.gravity = Gravity.CENTER;
    addView(errorView);

    adActivityPresenter = new AdActivityPresenter(context);
    adActivityPresenter.setListener(createAdActivityPresenterListener());

    // Tracking listens to both the player and the controls; the controls also listen to the player
    // so they can follow its state.
    tracking = new VideoPlayerTracking();
    videoPlayerView.addListener(tracking);
    videoPlayerControllerView.addListener(tracking);
    videoPlayerView.addListener(createVideoPlayerViewListener());
    videoPlayerView.addListener(videoPlayerControllerView);
    videoPlayerControllerView.addListener(createVideoPlayerControllerViewListener());
  }

  private VideoPlayerView.Listener createVideoPlayerViewListener() {
    return new VideoPlayerView.Listener() {
      @Override
      public void onSetVideoPath(VideoPlayerView view, String path) {
      }

      @Override
      public void onPrepared(VideoPlayerView view) {
        // Only the first prepare of an item seeks; a successful prepare also ends error handling,
        // so a later error records a new position.
        if (!started) {
          view.seekTo(seekToMsecOnStart);
          handlingError = false;
          started = true;
        }
        view.start();
      }

      @Override
      public void onStart(VideoPlayerView view) {
      }

      @Override
      public void onProgress(VideoPlayerView view, int milis, int duration) {
      }

      @Override
      public void onPause(VideoPlayerView view) {
      }

      @Override
      public void onCompletion(VideoPlayerView view) {
        // Cleared so the next item's prepare applies its own start offset.
        started = false;
        playNext();
      }

      @Override
      public void onError(VideoPlayerView view, int what, int extra, int position) {
        started = false;
        // Skippable items move straight on; otherwise the error screen offers a retry from the
        // stored position.
        if (playlistCurrentItem.isSkipOnError()) {
          playNext();
        }
        else {
          // Remember the position of the first error so retries resume from there
          if (!handlingError) {
            positionOnError = position;
            handlingError = true;
          }
          showErrorView(positionOnError);
        }
      }

      @Override
      public void onSeekTo(VideoPlayerView view, int msec) {
      }

      @Override
      public void onVolumeChanged(float left, float right) {
      }

    };
  }

  private VideoPlayerControllerView.Listener createVideoPlayerControllerViewListener() {
    return new VideoPlayerControllerView.Listener() {
      @Override
      public void onPauseResumeSelected(boolean pause) {
        if (pause) {
          videoPlayerView.pause();
        }
        else {
          videoPlayerView.start();
        }
      }

      @Override
      public void onMuteSelected(boolean mute) {
        // Mute sets both channels to VOLUME_MIN; unmute restores VOLUME_MAX rather than a previous
        // level.
        int volume = mute ? VideoPlayerView.VOLUME_MIN : VideoPlayerView.VOLUME_MAX;
        videoPlayerView.setVolume(volume, volume);
      }

      @Override
      public void onFullscreenSelected(boolean fullscreen) {
        setFullscreenMode(fullscreen, true);
      }

      @Override
      public void onSeekStart() {
        // Playback stays paused while the user drags; onSeekEnd always resumes it.
        videoPlayerView.pause();
      }

      @Override
      public void onSeekEnd(int current, int msec) {
        // Seeks only when the position really changed, then resumes either way.
        if (current != msec) {
          videoPlayerView.seekTo(msec);
        }
        videoPlayerView.start();
      }

      @Override
      public void onSkip() {
        playNext();
      }

      @Override
      public void onGoToAdsPage() {
        // Null after the playlist has finished, in which case there is no click URL to open.
        if (playlistCurrentItem != null) {
          Bundle bundle = new Bundle();
          bundle.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, playlistCurrentItem.getClickUrl());
          adActivityPresenter.show(AdActivity.COMMAND_SHOW_OPEN_URL, bundle,
              AdCreativeView.Listener.Reason.OPEN_URL);
        }
      }

      @Override
      public void onControlsVisibilityChanged(boolean visible) {
        if (uiChangeListener != null) {
          uiChangeListener.onVideoAdControlsVisibilityChanged(VideoAdPlayerView.this, visible);
        }
      }

    };
  }

  private AdActivityPresenter.Listener createAdActivityPresenterListener() {
    return new AdActivityPresenter.Listener() {
      @Override
      public void onCustomNotification(AdActivityPresenter sender, String name, String parameter) {
      }

      @Override
      public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        // Presenter screen events are forwarded to the Listener only when one is set; custom
        // notifications and refreshes are ignored.
        if (listener != null) {
          listener.onAdPresentScreen(VideoAdPlayerView.this);
        }
      }

      @Override
      public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
      }

      @Override
      public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        if (listener != null) {
          listener.onAdDismissScreen(VideoAdPlayerView.this);
        }
      }

      @Override
      public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        if (listener != null) {
          listener.onAdLeaveApplication(VideoAdPlayerView.this);
        }
      }
    };
  }

  public void addPlaylistItem(VideoPlayerPlaylistItem item) {
    playlist.add(item);
  }

  public void addPlaylistItem(int index, VideoPlayerPlaylistItem item) {
    playlist.add(index, item);
  }

  /**
   * Removal is done through the Iterator so the list can be changed while it is being walked. If
   * this runs while playback is in progress, the playback iterator is renewed at the item after
   * the current one.
   */
  public void removeAdsFromPlaylist() {
    // Position of the item after the current one; with no current item indexOf gives -1, so next
    // starts at 0.
    int next = playlist.indexOf(playlistCurrentItem) + 1;
    for (ListIterator<VideoPlayerPlaylistItem> i = playlist.listIterator(); i.hasNext();) {
      VideoPlayerPlaylistItem item = i.next();
      if (item.isAd()) {
        // Each ad removed before next shifts it down by one. Example: list [ad A, B, ad C, D] with
        // B current gives next 2; removing A makes it 1, C sits at index 1 after the shift and is
        // not below 1, so next stays 1 and points at D in [B, D].
        next -= i.previousIndex() < next ? 1 : 0;
        i.remove();
      }
    }
    // Only rebuilt while playback is in progress, so a playlist that has not started or has
    // finished still begins at its first item.
    if (playlistIterator != null) {
      playlistIterator = playlist.listIterator(next);
    }
  }

  public void playNext() {
    playNext(0);
  }

  /**
   * The iterator persists across calls and is created lazily. Adding to the list while it is live
   * makes the next call fail under ArrayList's concurrent-modification rule.
   */
  private void playNext(int seekToMsec) {
    // Created on the first call or after a reset at the end of the list, so playback restarts from
    // the first item.
    if (playlistIterator == null) {
      playlistIterator = playlist.iterator();
    }

    if (playlistIterator.hasNext()) {
      playlistCurrentItem = playlistIterator.next();
      playItem(playlistCurrentItem, seekToMsec);
    }
    else {
      // The end of a non-empty list resets the iterator and current item and shows the replay
      // screen; an empty list only logs.
      if (playlist.size() > 0) {
        playlistIterator = null;
        playlistCurrentItem = null;
        showReplayView();
      }
      else if (Logger.isLoggable(Log.ASSERT)) {
        Logger.wtf(this, "Playlist is empty.");
      }
    }
  }

  /**
   * Replays the current item from the given offset without moving the iterator; used for retries
   * from the error screen.
   */
  private void playAgain(int seekToMsec) {
    if (playlistCurrentItem != null) {
      playItem(playlistCurrentItem, seekToMsec);
    }
    else {
      if (playlist.size() > 0) {
        if (Logger.isLoggable(Log.ASSERT)) {
          Logger.wtf(this, "Playlist is stopped.");
        }
      }
      else {
        if (Logger.isLoggable(Log.ASSERT)) {
          Logger.wtf(this, "Playlist is empty.");
        }
      }
    }
  }

  /**
   * Configures the controls and tracking for this item; the stored offset is applied later when
   * the player reports prepared.
   */
  private void playItem(VideoPlayerPlaylistItem playlistItem, int seekToMsec) {
    videoPlayerView.setVideoPath(playlistItem.getVideoPath());
    videoPlayerControllerView.setLockFastForward(playlistItem.isLockFastForward());
    videoPlayerControllerView.setSkipOffsetMillis(playlistItem.getSkipOffset());
    videoPlayerControllerView.setGoToAdsPageButtonVisible(playlistItem.getClickUrl() != null);
    tracking.setup(playlistItem.getImpressionUrls(), playlistItem.getClickTrackingUrls(), playlistItem.getTrackingEventsUrls(), playlistItem.getErrorUrl());
    seekToMsecOnStart = seekToMsec;
  }

  private void showReplayView() {
    replayView.setVisibility(FrameLayout.VISIBLE);
  }

  private void hideReplayView() {
    replayView.setVisibility(FrameLayout.GONE);
  }

  private void showErrorView(int seekToMsec) {
    // The position is stored on the click listener first, so a tap on the error screen retries
    // from it.
    errorViewClickListener.setSeekToMsec(seekToMsec);
    errorView.setVisibility(FrameLayout.VISIBLE);
  }

  private void hideErrorView() {
    errorView.setVisibility(FrameLayout.GONE);
  }

  public boolean isFullscreenMode() {
    return fullscreenMode;
  }

  /**
   * Public changes are reported with fullscreenBtn false, unlike changes from the controls'
   * button.
   */
  public void setFullscreenMode(boolean fullscreen) {
    setFullscreenMode(fullscreen, false);
  }

  private void setFullscreenMode(boolean fullscreen, boolean fullscreenBtn) {
    // Does nothing when the mode is unchanged; otherwise notifies the controls, then tracking,
    // then the UI listener.
    if (fullscreenMode != fullscreen) {
      fullscreenMode = fullscreen;
      videoPlayerControllerView.onVideoAdFullscreenModeChanged(this, fullscreenMode, fullscreenBtn);
      if (tracking != null) {
        tracking.onVideoAdFullscreenModeChanged(this, fullscreenMode, fullscreenBtn);
      }
      if (uiChangeListener != null) {
        uiChangeListener.onVideoAdFullscreenModeChanged(this, fullscreenMode, fullscreenBtn);
      }
    }
  }

  public boolean isFullscreenButtonVisible() {
    return videoPlayerControllerView.isFullscreenButtonVisible();
  }

  public void setFullscreenButtonVisible(boolean value) {
    videoPlayerControllerView.setFullscreenButtonVisible(value);
  }

  public Listener getListener() {
    return listener;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public UIChangeListener getUIChangeListener() {
    return uiChangeListener;
  }

  public void setUIChangeListener(UIChangeListener uiChangeListener) {
    this.uiChangeListener = uiChangeListener;
  }

  public ReplayStrategy getReplayStrategy() {
    return replayStrategy;
  }

  public void setReplayStrategy(ReplayStrategy replayStrategy) {
    this.replayStrategy = replayStrategy;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
    // The controls get the same flag.
    videoPlayerControllerView.setDebug(debug);
  }

  /**
   * A tap hides the error screen and replays the current item from seekToMsec, the position of the
   * first error.
   */
  private class ErrorViewClickListener implements OnClickListener {

    private int seekToMsec;

    @Override
    public void onClick(View v) {
      hideErrorView();
      playAgain(seekToMsec);
    }

    public int getSeekToMsec() {
      return seekToMsec;
    }

    public void setSeekToMsec(int seekToMsec) {
      this.seekToMsec = seekToMsec;
    }

  }

}
