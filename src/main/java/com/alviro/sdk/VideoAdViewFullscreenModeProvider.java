package com.alviro.sdk;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Sizes a VideoAdPlayerView inside an activity: the available width and a height from the given
 * aspect ratio, or the whole available area in fullscreen mode. It sets itself as the player's
 * UIChangeListener, so a fullscreen change resizes the player and then tells the listener.
 */
class VideoAdViewFullscreenModeProvider implements VideoAdPlayerView.UIChangeListener {

    public interface Listener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private Activity activity;
    private VideoAdPlayerView videoAdPlayerView;
    private int aspectWidth;
    private int aspectHeight;
    private boolean ignoreActionBar;
    private boolean ignoreStatusBar;
    private Listener listener;

    public VideoAdViewFullscreenModeProvider(Activity activity, VideoAdPlayerView videoAdPlayerView, int aspectWidth, int aspectHeight) {
        this.activity = activity;
        this.videoAdPlayerView = videoAdPlayerView;
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        videoAdPlayerView.setUIChangeListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** When true, the action bar's height is not taken from the available area. */
    public void setIgnoreActionBar(boolean ignoreActionBar) {
        this.ignoreActionBar = ignoreActionBar;
    }

    /** When true, the status bar's height is not taken from the available area. */
    public void setIgnoreStatusBar(boolean ignoreStatusBar) {
        this.ignoreStatusBar = ignoreStatusBar;
    }

    /** Sets the width and height of the player's current LayoutParams for its current mode. */
    public void update() {
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        final int availableWidth = displayMetrics.widthPixels;
        int availableHeight = displayMetrics.heightPixels;
        if (!ignoreStatusBar) {
            availableHeight -= getStatusBarHeight();
        }
        if (!ignoreActionBar) {
            availableHeight -= getActionBarHeight();
        }

        final ViewGroup.LayoutParams layoutParams = videoAdPlayerView.getLayoutParams();
        layoutParams.width = availableWidth;
        if (videoAdPlayerView.isFullscreenMode()) {
            layoutParams.height = availableHeight;
        } else {
            layoutParams.height = availableWidth * aspectHeight / aspectWidth;
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Player size: " + layoutParams.width + "x" + layoutParams.height + ", fullscreen: " + videoAdPlayerView.isFullscreenMode());
        }
        videoAdPlayerView.setLayoutParams(layoutParams);
    }

    private int getStatusBarHeight() {
        final Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private int getActionBarHeight() {
        // The action bar exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = activity.getActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                return actionBar.getHeight();
            }
        }
        return 0;
    }

    @Override
    public void onVideoAdControlsVisibilityChanged(VideoAdPlayerView adView, boolean visible) {
        // The player's size does not depend on its controls.
    }

    @Override
    public void onVideoAdFullscreenModeChanged(VideoAdPlayerView adView, boolean fullscreen, boolean fullscreenBtn) {
        update();
        if (listener != null) {
            listener.onFullscreenChanged(fullscreen);
        }
    }
}
