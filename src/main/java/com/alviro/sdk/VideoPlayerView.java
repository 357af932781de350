/*
 * Wraps a VideoView and a centred ProgressBar in a black FrameLayout and passes playback events to
 * registered Listeners. setVideoPath shows the loading spinner, and onPrepared hides it and keeps
 * the MediaPlayer that setVolume needs, so volume calls made before preparation do nothing. start
 * posts the view itself as a Runnable on a Handler; each run reports progress about once a second
 * and records lastKnownPosition. pause, completion, errors and surface loss cancel those runs,
 * while playing and lastKnownPosition let surfaceCreated seek back and restart reporting.
 */
package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class VideoPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, Runnable,
		SurfaceHolder.Callback {

	private static final int LOADING_VIEW_BACKGROUND_COLOR = Color.BLACK;

	private static final int VIDEO_BACKGROUND_COLOR = Color.BLACK;

    public static final int VOLUME_MIN = 0;

    public static final int VOLUME_MAX = 100;

	/**
	 * Maps MediaPlayer info codes to their constant names for debug logging; a code not in the
	 * table logs as "UNKNOWN".
	 */
	private static final SparseArray<String> infosMessages = createInfosMessages();

	private static final SparseArray<String> errorsMessages = createErrorsMessages();

	/**
	 * Notified in the order listeners were added; add does not check for duplicates, so a listener
	 * added twice gets every event twice.
	 */
	private List<Listener> listeners;

	private ProgressBar progressBar;

	private VideoView videoView;

	private Handler progressHandler;

	/**
	 * Set by start and cleared only by onCompletion and onError; pause leaves it unchanged.
	 */
	private boolean playing;

	/**
	 * Milliseconds; reset by setVideoPath, set by seekTo and each progress tick, passed to
	 * onError, used to resume after the surface is recreated, and used to time the next tick.
	 */
	private int lastKnownPosition;

	/**
	 * Null until the first onPrepared; held weakly, so setVolume checks for both null and a
	 * cleared referent.
	 */
	private WeakReference<MediaPlayer> mediaPlayer;

	public VideoPlayerView(Context context) {
		super(context);
		setBackgroundColor(VIDEO_BACKGROUND_COLOR);
		videoView = new VideoView(context);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		final LayoutParams videoViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoViewLp.gravity = Gravity.CENTER;
		addView(videoView, videoViewLp);
		progressBar = new ProgressBar(context);
		final LayoutParams progressBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLp.gravity = Gravity.CENTER;
		addView(progressBar, progressBarLp);
		progressHandler = new Handler();
		videoView.setOnCompletionListener(this);
		attachOnInfoListener();
		videoView.setOnErrorListener(this);
		// Lets the view stop progress ticks when the surface goes away and seek back when it
		// returns.
		videoView.getHolder().addCallback(this);
		listeners = new ArrayList<Listener>();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void attachOnInfoListener() {
		// The info listener is attached only on API 17 and later, so on older versions buffering
		// events never toggle the spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoView.setOnInfoListener(this);
		}
	}

	public void setVideoPath(String videoPath) {
		lastKnownPosition = 0;
		videoView.setVideoPath(videoPath);
		setLoadingViewVisibility(true);
		for (Listener listener : listeners) {
			listener.onSetVideoPath(this, videoPath);
		}
	}

	public void start() {
		// Set before playback starts, so a surface created afterwards takes the resume path.
		playing = true;
		videoView.start();
		startProgressHandler();
		for (Listener listener : listeners) {
			listener.onStart(this);
		}
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public boolean canPause() {
		return videoView.canPause();
	}

	public void pause() {
		stopProgressHandler();
		videoView.pause();
		for (Listener listener : listeners) {
			listener.onPause(this);
		}
	}

	public void seekTo(int msec) {
		for (Listener listener : listeners) {
			listener.onSeekTo(this, msec);
		}
		// Listeners hear of the seek before it is issued, and lastKnownPosition takes the
		// requested value, not a measured one.
		videoView.seekTo(msec);
		lastKnownPosition = msec;
	}

	public int getCurrentPosition() {
		return videoView.getCurrentPosition();
	}

	public int getDuration() {
		return videoView.getDuration();
	}

	public int getBufferPercentage() {
		return videoView.getBufferPercentage();
	}

    public void setVolume(int leftVolume, int rightVolume) {
        // Before preparation, or after the player is collected, the call is ignored and no
        // listener is told.
        MediaPlayer mp = mediaPlayer != null ? mediaPlayer.get() : null;
        if (mp != null) {
        	leftVolume = Utils.clamp(leftVolume, VOLUME_MIN, VOLUME_MAX);
        	rightVolume = Utils.clamp(rightVolume, VOLUME_MIN, VOLUME_MAX);
            mp.setVolume(scaleVolume(leftVolume), scaleVolume(rightVolume));

            for (Listener listener : listeners) {
				// Listeners get the clamped 0 to 100 values, not the scaled gains.
				listener.onVolumeChanged(leftVolume, rightVolume);
			}
        }
    }

    // Maps a linear 0-100 volume onto a logarithmic 0.0-1.0 gain
    private float scaleVolume(float v) {
        // Traced: v=0 gives 1-ln100/ln100=0; v=50 gives 1-ln50/ln100≈0.15; v=90 gives
        // 1-ln10/ln100=0.5; v=100 skips the log of zero and gives 1.
        return (float) (1 - ((100 - v > 0 ? Math.log(100 - v) : 0) / Math.log(100)));
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (Logger.isLoggable(Log.DEBUG)) {
			Logger.d(this, "Prepared.");
		}
		mediaPlayer = new WeakReference<MediaPlayer>(mp);
		for (Listener listener : listeners) {
			listener.onPrepared(this);
		}
		// The spinner and black loading background stay until after every listener has been told.
		setLoadingViewVisibility(false);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (Logger.isLoggable(Log.DEBUG)) {
			Logger.d(this, "Completed.");
		}
		// Playback is stopped before listeners run, so their calls see a stopped VideoView.
		videoView.stopPlayback();
		for (Listener listener : listeners) {
			listener.onCompletion(this);
		}
		stopProgressHandler();
		playing = false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (Logger.isLoggable(Log.DEBUG)) {
			Logger.d(this, "Info: " + infosMessages.get(what, "UNKNOWN") + ", what: " + what + ", extra: " + extra);
		}
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			progressBar.setVisibility(View.VISIBLE);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			progressBar.setVisibility(View.GONE);
		}
		// Returning true marks every info event as handled, whether or not it is a buffering
		// event.
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (Logger.isLoggable(Log.ERROR)) {
			Logger.e(this, "Error: " + errorsMessages.get(what, "UNKNOWN") + ", what: " + what + ", extra: " + extra);
		}
		stopProgressHandler();
		videoView.stopPlayback();
		playing = false;
		for (Listener listener : listeners) {
			listener.onError(this, what, extra, lastKnownPosition);
		}
		// Returning true tells MediaPlayer the error was handled, so the completion listener is
		// not called afterwards.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		holder.setSizeFromLayout();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (playing) {
			// Resumes at the last tick's position, which can trail the real position by up to one
			// tick interval.
			videoView.seekTo(lastKnownPosition);
			startProgressHandler();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (playing) {
			stopProgressHandler();
		}
	}

	private void startProgressHandler() {
		// Each call posts another run; two start calls in a row give two overlapping tick chains.
		progressHandler.post(this);
	}

	private void stopProgressHandler() {
		// Removes every pending post of this view, however many chains are running.
		progressHandler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// While not playing, for example while buffering, the tick reports nothing but still
		// reschedules itself.
		if (videoView.isPlaying()) {
			final int position = getCurrentPosition();
			final int duration = getDuration();
			lastKnownPosition = position;
			for (Listener listener : listeners) {
				listener.onProgress(this, position, duration);
			}
		}
		// Aims half a second past the next whole second: at position 2300 the delay is
		// 1000-300+500=1200, so the next tick lands near 3500. For non-negative positions the
		// delay is between 501 and 1500 ms.
		progressHandler.postDelayed(this, 1000 - lastKnownPosition % 1000 + 500);
	}

	public void setLoadingViewVisibility(boolean visible) {
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The VideoView turns black while loading so stale frames are hidden, then transparent to
		// show the video.
		videoView.setBackgroundColor(visible ? LOADING_VIEW_BACKGROUND_COLOR : Color.TRANSPARENT);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public boolean containsListener(Listener listener) {
		return listeners.contains(listener);
	}

	@SuppressLint("InlinedApi")
	public static SparseArray<String> createInfosMessages() {
		final SparseArray<String> messages = new SparseArray<String>();
		messages.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "MEDIA_INFO_BAD_INTERLEAVING");
		messages.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "MEDIA_INFO_NOT_SEEKABLE");
		messages.put(MediaPlayer.MEDIA_INFO_UNKNOWN, "MEDIA_INFO_UNKNOWN");
		messages.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
		messages.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "MEDIA_INFO_METADATA_UPDATE");
		messages.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "MEDIA_INFO_BUFFERING_END");
		messages.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "MEDIA_INFO_BUFFERING_START");
		// The rendering-start code exists only on API 17 and later, so it is added only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			messages.put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "MEDIA_INFO_VIDEO_RENDERING_START");
		}
		return messages;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static SparseArray<String> createErrorsMessages() {
		final SparseArray<String> messages = new SparseArray<String>();
		messages.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "MEDIA_ERROR_SERVER_DIED");
		messages.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "MEDIA_ERROR_UNKNOWN");
		messages.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK,
				"MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
		// These four error codes exist only on API 17 and later; on older devices they log as
		// "UNKNOWN".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			messages.put(MediaPlayer.MEDIA_ERROR_IO, "MEDIA_ERROR_IO");
			messages.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "MEDIA_ERROR_MALFORMED");
			messages.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "MEDIA_ERROR_TIMED_OUT");
			messages.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "MEDIA_ERROR_UNSUPPORTED");
		}
		return messages;
	}

	/**
	 * Every callback runs on the thread that triggered it, the progress ticks on the Handler's
	 * thread. onVolumeChanged gets no view argument and receives the clamped 0 to 100 values as
	 * floats.
	 */
	public static interface Listener {
		void onSetVideoPath(VideoPlayerView videoPlayerView, String path);
		void onStart(VideoPlayerView videoPlayerView);
		void onPause(VideoPlayerView videoPlayerView);
		void onSeekTo(VideoPlayerView videoPlayerView, int msec);
		void onPrepared(VideoPlayerView videoPlayerView);
		void onCompletion(VideoPlayerView videoPlayerView);
		void onError(VideoPlayerView videoPlayerView, int what, int extra, int lastKnownPosition);
		void onProgress(VideoPlayerView videoPlayerView, int position, int duration);
        void onVolumeChanged(float left, float right);
	}

}
