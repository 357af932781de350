/*
 * Shows a native video interstitial inside the ad activity: it reads a NativeAd and a video
 * playlist item from the launching intent, stacks a video player above a tappable image in a
 * vertical layout, adds a close button on top, starts playback and downloads the ad image. Video
 * player events, presenter events and image clicks are passed to the activity's receiver through
 * notifyReceiver, using the communication token given at initialize. The fullscreen mode provider
 * is refreshed after setup and on focus and configuration changes. It reports back through
 * onFullscreenChanged, which hides the image while fullscreen. initialize must run before any
 * other callback, since they all use the fields it sets.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alviro.sdk.AdCreativeView.Listener.Reason;

/**
 * AdActivity.Command implementation showing native video interstitial ads on the AdActivity.
 *
 */
class AdActivityShowNativeVideoInterstitial implements AdActivity.Command, ImageDownloader.Listener, VideoAdViewFullscreenModeProvider.Listener {
    
    /**
     * Used as a prefix for all intent extras keys of this AdActivity command.
     */
    private static final String PREFIX = AdActivityShowNativeVideoInterstitial.class.getCanonicalName() + ".";
    
    /**
     * Used to identify the NativeAd to show.
     */
    static final String INTENT_EXTRA_NATIVE_AD = AdActivityShowNativeVideoInterstitial.PREFIX + "NativeAd";
    
    /**
     * Used to identify the video playlist item to play.
     */
    static final String INTENT_EXTRA_VIDEO_PLAYLIST_ITEM = AdActivityShowNativeVideoInterstitial.PREFIX + "VideoPlaylistItem";
    
    /**
     * Fallback aspect ratio of 16:9, used when the playlist item does not give both a positive
     * width and a positive height.
     */
    private static final int ASPECT_WIDTH_DEFAULT = 16;
    
    private static final int ASPECT_HEIGHT_DEFAULT = 9;
    
    /**
     * Set in initialize and used by every listener to send events to the activity's receiver and
     * to finish the activity.
     */
    private AdActivity activity;
    
    /**
     * Sent with every notifyReceiver call so the receiver can match these events to the ad that
     * opened this activity.
     */
    private int communicationToken;
    
    /**
     * Sent as the detail of the video player and image-click events; presenter events send the
     * reason the presenter gives instead.
     */
    private Reason reason;

    /**
     * Vertical container that holds the video player above the image; it fills the root layout.
     */
    private LinearLayout adLayout;
    
    private VideoAdPlayerView videoAdPlayerView;
    
    private VideoAdViewFullscreenModeProvider videoAdViewFullscreenModeProvider;
    
    private AdActivityPresenter adActivityPresenter;
    
    private ImageView imageView;
    
    private ImageDownloader imageDownloader;
    
    private ImageView closeButton;
    
    @Override
    public boolean initialize(final AdActivity activity, FrameLayout rootLayout, Intent intent, int communicationToken, Reason reason) {
        this.activity = activity;
        this.communicationToken = communicationToken;
        this.reason = reason;
        
        // Both extras must be present; videoPlayerPlaylistItem is read without a null check, and
        // nativeAd is used later for clicks, the image URL and the impression.
        final NativeAd nativeAd = intent.getParcelableExtra(AdActivityShowNativeVideoInterstitial.INTENT_EXTRA_NATIVE_AD);
        VideoPlayerPlaylistItem videoPlayerPlaylistItem = intent.getParcelableExtra(AdActivityShowNativeVideoInterstitial.INTENT_EXTRA_VIDEO_PLAYLIST_ITEM);
        
        this.adLayout = new LinearLayout(activity);
        adLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adLayout.setLayoutParams(adLayoutParams);
        rootLayout.addView(adLayout);
        
        // Width and height are taken from the item only when both are known; otherwise both
        // defaults are used, so the pair stays an aspect ratio.
        int width = videoPlayerPlaylistItem.getWidth() > 0 && videoPlayerPlaylistItem.getHeight() > 0 ? videoPlayerPlaylistItem.getWidth() : AdActivityShowNativeVideoInterstitial.ASPECT_WIDTH_DEFAULT ;
        // Example: an item of 640x0 fails the check, so width and height become 16 and 9 rather
        // than mixing 640 with 9.
        int height = videoPlayerPlaylistItem.getWidth() > 0 && videoPlayerPlaylistItem.getHeight() > 0 ? videoPlayerPlaylistItem.getHeight() : AdActivityShowNativeVideoInterstitial.ASPECT_HEIGHT_DEFAULT;
  
        this.videoAdPlayerView = new VideoAdPlayerView(activity, true);
        videoAdPlayerView.setFullscreenButtonVisible(true);
        videoAdPlayerView.setListener(this.createVideoAdPlayerViewListener());
        // The provider is given the player and the aspect pair computed above; its listener is
        // this object, so fullscreen changes reach onFullscreenChanged.
        this.videoAdViewFullscreenModeProvider = new VideoAdViewFullscreenModeProvider(activity, videoAdPlayerView, width, height);
        this.videoAdViewFullscreenModeProvider.setListener(this);
        this.videoAdViewFullscreenModeProvider.setIgnoreActionBar(true);
        this.videoAdViewFullscreenModeProvider.setIgnoreStatusBar(true);
        LinearLayout.LayoutParams videoAdPlayerViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoAdPlayerView.setLayoutParams(videoAdPlayerViewParams);
        adLayout.addView(this.videoAdPlayerView);
        
        this.imageView = new ImageView(activity);
        imageView.setBackgroundColor(Color.BLACK);
        // The image is the ad's click target below the video.
        imageView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a bitmap has arrived; if the download fails the drawable
                // stays null and the image never opens the click-through URL.
                if(AdActivityShowNativeVideoInterstitial.this.imageView.getDrawable() != null){
                    nativeAd.openClickThroughUrl(activity);
                    // Reports the click as LeaveApplication, using the reason given to initialize.
                    activity.notifyReceiver(communicationToken, "LeaveApplication", reason.toString());
                }
            }
        });
        // Height 0 with weight 1 makes the image take whatever height the video player leaves in
        // the vertical layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        adLayout.addView(imageView);
        
        this.closeButton = new ImageView(activity);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the pressed image must be
        // added before the empty set, which matches every state.
        states.addState(new int[] { android.R.attr.state_pressed, }, Res.getDrawable(activity, "close_pressed.png"));
        states.addState(new int[] {}, Res.getDrawable(activity, "close.png"));
        this.closeButton.setImageDrawable(states);
        this.closeButton.setPadding(0, 0, 0, 0);
        this.closeButton.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Top-right corner of the root FrameLayout, outside the vertical ad layout.
        closeButtonParams.gravity = Gravity.RIGHT | Gravity.TOP;
        this.closeButton.setLayoutParams(closeButtonParams);
        this.closeButton.setBackgroundColor(Color.TRANSPARENT);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes the activity; no event is sent from here.
                activity.finish();
            }
        });
        // Added to the root after adLayout, so the FrameLayout draws it on top of the video and
        // image.
        rootLayout.addView(closeButton);

        this.adActivityPresenter = new AdActivityPresenter(activity);
        this.adActivityPresenter.setListener(this.createAdActivityPresenterListener());
        
        // Playback starts at once with the single item taken from the intent.
        videoAdPlayerView.addPlaylistItem(videoPlayerPlaylistItem);
        videoAdPlayerView.playNext();
        
        this.imageDownloader = new ImageDownloader();
        imageDownloader.setListener(this);
        // The download runs through this object as listener; onImageDownload puts the bitmap on
        // the image view.
        imageDownloader.downloadImage(nativeAd.getString("image"));
        
        // Lets the fullscreen provider apply its mode once all views are in place.
        this.videoAdViewFullscreenModeProvider.update();
        
        // The impression is reported on every successful initialize, before returning true.
        nativeAd.reportImpression();
        
        return true;
    }

    /**
     * Lifecycle callbacks with nothing to do for this command.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onBackPressed() {
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      // Refreshes the fullscreen mode when focus returns, as after initialize.
      this.videoAdViewFullscreenModeProvider.update();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Refreshes the fullscreen mode for the new configuration, for example after a rotation.
        this.videoAdViewFullscreenModeProvider.update();
    }
    
    /**
     * Maps each video player callback to a receiver event of the same meaning, all with the reason
     * stored at initialize.
     */
    public VideoAdPlayerView.Listener createVideoAdPlayerViewListener(){
        return new VideoAdPlayerView.Listener() {
            @Override
            public void onAdPresentScreen(VideoAdPlayerView videoAdPlayerView) {
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(AdActivityShowNativeVideoInterstitial.this.communicationToken, "PresentScreen", AdActivityShowNativeVideoInterstitial.this.reason.toString());
            }

            @Override
            public void onAdDismissScreen(VideoAdPlayerView videoAdPlayerView) {
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(AdActivityShowNativeVideoInterstitial.this.communicationToken, "DismissScreen", AdActivityShowNativeVideoInterstitial.this.reason.toString());
            }

            @Override
            public void onAdLeaveApplication(VideoAdPlayerView videoAdPlayerView) {
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(AdActivityShowNativeVideoInterstitial.this.communicationToken, "LeaveApplication", AdActivityShowNativeVideoInterstitial.this.reason.toString());
            }
        };
    }
    
    /**
     * Unlike the video listener, these callbacks pass on the reason the presenter supplies.
     */
    public AdActivityPresenter.Listener createAdActivityPresenterListener(){
        return new AdActivityPresenter.Listener() {
            @Override
            public void onPresentScreen(AdActivityPresenter sender, Reason reason) {
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(AdActivityShowNativeVideoInterstitial.this.communicationToken, "PresentScreen", reason.toString());
            }
            
            @Override
            public void onRefreshScreen(AdActivityPresenter sender, Reason reason) {
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(AdActivityShowNativeVideoInterstitial.this.communicationToken, "RefreshScreen", reason.toString());
            }
            
            @Override
            public void onLeaveApplication(AdActivityPresenter sender, Reason reason) {
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(AdActivityShowNativeVideoInterstitial.this.communicationToken, "LeaveApplication", reason.toString());
            }
            
            @Override
            public void onDismissScreen(AdActivityPresenter sender, Reason reason) {
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(AdActivityShowNativeVideoInterstitial.this.communicationToken, "DismissScreen", reason.toString());
            }
            
            @Override
            public void onCustomNotification(AdActivityPresenter sender, String event, String detail) {
                // Custom notifications are sent with their own event name and detail.
                AdActivityShowNativeVideoInterstitial.this.activity.notifyReceiver(communicationToken, event, detail);
            }
        };
    }
    
    @Override
    public void onFullscreenChanged(boolean state) {
        // Hides the image in fullscreen so the video gets the whole layout, and shows it again
        // when fullscreen ends.
        this.imageView.setVisibility(state ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onImageDownload(ImageDownloader imageDownloader, Bitmap bitmap) {
        this.imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onImageFailedToDownload(ImageDownloader imageDownloader) {
    }
}
