package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** A <code>VideoAdView</code> is a <code>FrameLayout</code> that displays video ads. */
public class VideoAdView extends FrameLayout {
    private static final boolean DEFAULT_DEBUG = false;

    /**
     * The listener interface for receiving events on a <code>VideoAdView</code>. The class that is
     * interested in being notified about specific events happening on the video ad view may
     * implement this interface. The listener must be added to a <code>VideoAdView</code> with the
     * {@see VideoAdView.setListener} function.
     */
    public interface Listener {
        /**
         * Called when video ad enters or exits fullscreen mode.
         *
         * @param sender this <code>VideoAdView</code> instance
         * @param newFullscreenMode the new fullscreen mode of the video ad
         * @param fromUser If true, the fullscreen mode change was due to a user action (a press by
         *     the user of a fullscreen control). If false, the mode was changed programmatically.
         */
        void onVideoAdFullscreenModeChanged(
                VideoAdView sender, boolean newFullscreenMode, boolean fromUser);

        /**
         * Called after controls visibility state is changed.
         *
         * @param sender this <code>VideoAdView</code> instance
         * @param controlsVisible the new controls visibility state
         */
        void onVideoAdControlsVisibilityChanged(VideoAdView sender, boolean controlsVisible);
    }

    // Selects which rolls are requested; not part of the public API.
    enum RollSetting {
        AUTO,
        PRE_ROLL,
        POST_ROLL
    };

    private String siteToken;
    private Handler handler;
    private boolean didShowAds;
    private VideoAdPlayerView videoAdPlayerView;
    private AdRequest preRollAdRequest;
    private AdRequest postRollAdRequest;
    private AdRequest.Callback requestCallback;
    private Listener listener;
    private boolean debug;
    private RollSetting rollSetting;

    /**
     * Instantiates a new video ad view with the specified context, site token and url of the video.
     * API client must add the video ad view to the view hierarchy.
     *
     * @param context the context
     * @param siteToken the site token
     * @param videoPath the video URL
     */
    public VideoAdView(final Context context, final String siteToken, final String videoPath) {
        super(context);
        SDK.warmUp(context);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Constructing from code.");
        }
        initialize(context, siteToken, videoPath, DEFAULT_DEBUG);
    }

    /**
     * Instantiates a new video ad view with the specified context and attribute set. Site token and
     * video URL are read from the supplied <code>AttributeSet</code>.
     *
     * @param context the context
     * @param attrs the attributes
     */
    public VideoAdView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Throws when an XML attribute is absent, so a misconfigured layout fails while inflating
     * instead of later.
     */
    private void assertRequiredXMLAttributeIsSupplied(final String name, final String value) {
        if (value != null) {
            return;
        }
        String msg = String.format(Locale.US, "Required XML attribute %s is missing.", name);
        throw new RuntimeException(msg);
    }

    /**
     * Instantiates a new video ad view with the specified context and attribute set. Site token and
     * video URL are read from the supplied <code>AttributeSet</code>.
     *
     * @param context the context
     * @param attrs the attributes
     * @param defStyle a default style to apply to this view. If 0, no style will be applied (beyond
     *     what is included in the theme). This may either be an attribute resource, whose value
     *     will be retrieved from the current theme, or an explicit style resource.
     */
    public VideoAdView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // In a layout editor only a placeholder label is added, and no SDK setup or ad request
        // runs.
        if (isInEditMode()) {
            // Not attached to active window (probably UI builder)
            TextView tv = new TextView(context);
            tv.setText("Video ads from AlviRo");
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 10, 0, 10);
            addView(tv);
            return;
        }

        SDK.warmUp(context);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Constructing from xml.");
        }
        // Attributes are read from this namespace; siteToken and videoPath are required and debug
        // defaults to false.
        String nsUri = "http://schemas.android.com/apk/lib/com.alviro.sdk";
        String siteToken = attrs.getAttributeValue(nsUri, "siteToken");
        String videoPath = attrs.getAttributeValue(nsUri, "videoPath");
        assertRequiredXMLAttributeIsSupplied("siteToken", siteToken);
        assertRequiredXMLAttributeIsSupplied("videoPath", videoPath);
        boolean debug = attrs.getAttributeBooleanValue(nsUri, "debug", DEFAULT_DEBUG);
        initialize(context, siteToken, videoPath, debug);
    }

    /** Initialize video ad view. */
    private void initialize(
            final Context context,
            final String siteToken,
            final String videoPath,
            boolean debug) {
        // siteToken and videoPath must be non-null and non-empty; the null checks come first so
        // the equals calls below cannot throw.
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.equals(""), "siteToken cannot be empty");
        Utils.assertTrue(videoPath != null, "videoUri cannot be null");
        Utils.assertTrue(!videoPath.equals(""), "videoUri cannot be empty");

        // Collect app info once, before any ad request is made.
        SDK.getInstance().gatherAppInfo(getContext());

        this.siteToken = siteToken;

        rollSetting = RollSetting.AUTO;

        requestCallback = createRequestCallback();
        // Each roll has its own request object; the callback tells them apart by reference.
        preRollAdRequest =
                new AdRequest(
                        SDK.AD_SERVER_URL,
                        SDK.AD_REQUEST_TIMEOUT,
                        createDataSource("video_pre_roll"),
                        new VASTDecoder());
        preRollAdRequest.setCallback(requestCallback);
        postRollAdRequest =
                new AdRequest(
                        SDK.AD_SERVER_URL,
                        SDK.AD_REQUEST_TIMEOUT,
                        createDataSource("video_post_roll"),
                        new VASTDecoder());
        postRollAdRequest.setCallback(requestCallback);
        // A handler created here binds to the looper of the constructing thread, so construction
        // must happen on a thread with a looper, normally the UI thread.
        handler = new Handler();

        videoAdPlayerView = new VideoAdPlayerView(getContext());
        videoAdPlayerView.setReplayStrategy(createVideoAdPlayerViewReplayStrategy());
        videoAdPlayerView.setUIChangeListener(createVideoAdPlayerViewUIChangeListener());
        LayoutParams videoAdPlayerViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        videoAdPlayerViewParams.gravity = Gravity.CENTER;
        addView(videoAdPlayerView, videoAdPlayerViewParams);

        // Called after the player view exists because setDebug forwards the flag to it.
        setDebug(debug);

        // Deferred to the handler so the main item is queued and ads are requested only after
        // construction finishes, once any setListener or setRollSetting call made right after the
        // constructor has taken effect.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The main video is not an ad and has no tracking, so its item gets an
                        // empty tracking map; writeToParcel iterates that map and would fail on
                        // null.
                        VideoPlayerPlaylistItem mainVideoItem =
                                new VideoPlayerPlaylistItem(videoPath, 0, 0, false, 0, false, null,
                                        null, null, new HashMap<VAST.Ad.InLine.Creative.Tracking.Event, List<String>>(),
                                        null, false);
                        videoAdPlayerView.addPlaylistItem(mainVideoItem);
                        requestAds();
                    }
                });
    }

    private AdRequest.DataSource createDataSource(final String bannerType) {
        return new AdRequest.DataSource() {
            @Override
            public String getSiteToken(AdRequest adRequest) {
                return VideoAdView.this.siteToken;
            }

            @Override
            public AdRequestParameters getAdRequestParameters(AdRequest adRequest) {
                AppInfo appInfo = SDK.getInstance().getAppInfo();
                // System resources give the whole display's metrics, not the size of this view.
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

                AdRequestParameters p = new AdRequestParameters();
                p.userAgent = appInfo.getUserAgent();
                // The debug flag is read on every request, so a later setDebug call affects the
                // next request.
                p.debug = VideoAdView.this.debug;
                p.trace = VideoAdView.this.debug;
                p.app = true;
                p.version = "5.3.1";
                p.requester = "android_sdk";
                p.format = "xml";
                p.bannerType = bannerType;
                // A square screen counts as portrait; for example 1080 by 1920 pixels gives
                // portrait, 1920 by 1080 gives landscape.
                p.deviceOrientation =
                        dm.widthPixels > dm.heightPixels
                                ? "landscape"
                                : "portrait";
                p.deviceWidth = dm.widthPixels;
                p.deviceHeight = dm.heightPixels;
                p.deviceLanguage = Locale.getDefault().getLanguage();
                Location location = SDK.getInstance().getCurrentLocation();
                // Coordinates are sent only when a location is known; otherwise they are left
                // unset.
                if (location != null) {
                    p.lattitude = Double.toString(location.getLatitude());
                    p.longtitude = Double.toString(location.getLongitude());
                }
                p.appName = appInfo.getAppName();
                p.appVersion = appInfo.getAppVersion();
                p.ip = Utils.getLocalIpAddress();
                p.udidMd5 = appInfo.getUdidMd5();
                p.udidSha1 = appInfo.getUdidSha1();
                p.androidApi = Build.VERSION.SDK_INT;
                return p;
            }
        };
    }

    private AdRequest.Callback createRequestCallback() {
        return new AdRequest.Callback() {
            @Override
            public void onAdRequestCompleted(AdRequest adRequest, Object response) {
                VAST vast = (VAST) response;
                VASTPlaylistCreator.Result r = VASTPlaylistCreator.createPlaylistItem(vast);
                if (r.playlistItem != null) {
                    // Set on the first ad that produces a playlist item, so a later replay strips
                    // ads instead of requesting new ones.
                    didShowAds = true;
                    // A pre-roll goes to index 0 so it plays before the main video queued at
                    // startup; a post-roll is appended after it.
                    if (adRequest.equals(preRollAdRequest)) {
                        videoAdPlayerView.addPlaylistItem(0, r.playlistItem);
                    } else {
                        videoAdPlayerView.addPlaylistItem(r.playlistItem);
                    }
                } else if (r.errorUrl != null) {
                    VASTUtils.sendVastError(r.errorUrl, r.errorCode);
                }
                // Both requests share this callback, so playback waits until neither is still
                // running; whichever finishes last triggers playNext, and a failure counts as
                // finished too.
                if (!preRollAdRequest.isRunning() && !postRollAdRequest.isRunning()) {
                    // Start playback once no ad request is pending.
                    videoAdPlayerView.playNext();
                }
            }

            @Override
            public void onAdRequestFailed(AdRequest adRequest) {
                if (!preRollAdRequest.isRunning() && !postRollAdRequest.isRunning()) {
                    // Start playback once no ad request is pending.
                    videoAdPlayerView.playNext();
                }
            }
        };
    }

    private VideoAdPlayerView.ReplayStrategy createVideoAdPlayerViewReplayStrategy() {
        return new VideoAdPlayerView.ReplayStrategy() {
            @Override
            public void onVideoReplay(VideoAdPlayerView videoAdPlayerView) {
                // Once ads have been shown, a replay removes them and plays the main video
                // straight away; before that, a replay asks the server again.
                if (didShowAds) {
                    videoAdPlayerView.removeAdsFromPlaylist();
                    videoAdPlayerView.playNext();
                } else {
                    // Posted rather than called directly so the new requests start after the
                    // current player callback returns.
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    requestAds();
                                }
                            });
                }
            }
        };
    }

    private VideoAdPlayerView.UIChangeListener createVideoAdPlayerViewUIChangeListener() {
        return new VideoAdPlayerView.UIChangeListener() {
            @Override
            public void onVideoAdFullscreenModeChanged(
                    VideoAdPlayerView sender, boolean newFullscreenMode, boolean fromUser) {
                if (listener != null) {
                    listener.onVideoAdFullscreenModeChanged(
                            VideoAdView.this, newFullscreenMode, fromUser);
                }
            }

            @Override
            public void onVideoAdControlsVisibilityChanged(
                    VideoAdPlayerView sender, boolean controlsVisible) {
                if (listener != null) {
                    listener.onVideoAdControlsVisibilityChanged(VideoAdView.this, controlsVisible);
                }
            }
        };
    }

    private void requestAds() {
        // A null roll setting behaves like AUTO and requests both rolls.
        if (rollSetting != null && rollSetting.equals(RollSetting.PRE_ROLL)) {
            // Start only preroll
            preRollAdRequest.start();
        } else if (rollSetting != null && rollSetting.equals(RollSetting.POST_ROLL)) {
            // Start only postroll
            postRollAdRequest.start();
        } else {
            // Start both pre and post roll
            preRollAdRequest.start();
            postRollAdRequest.start();
        }
    }

    /**
     * Returns true if the video ad view is in debug mode. In debug mode request to ad server will
     * be done in debug mode.
     *
     * @return true if the video ad view is in debug mode
     * @see #setDebug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Changes the debug setting. Default value is false.
     *
     * @param debug the new debug setting
     * @see #isDebug()
     */
    public void setDebug(final boolean debug) {
        this.debug = debug;
        videoAdPlayerView.setDebug(debug);
    }

    /**
     * Returns the fullscreen mode of the video ad view (true = fullscreen).
     *
     * @return true if video ad view is within fullscreen mode
     */
    public boolean isFullscreenMode() {
        return videoAdPlayerView.isFullscreenMode();
    }

    /**
     * Enter or exit fullscreen mode.
     *
     * @param newFullscreenMode Set whether the player should be in fullscreen or not (true =
     *     fullscreen).
     */
    public void setFullscreenMode(final boolean newFullscreenMode) {
        videoAdPlayerView.setFullscreenMode(newFullscreenMode);
    }

    /**
     * Returns true if fullscreen button is visible.
     *
     * @return true if fullscreen button is visible
     */
    public boolean isFullscreenButtonVisible() {
        return videoAdPlayerView.isFullscreenButtonVisible();
    }

    /**
     * Sets whether fullscreen button is visible.
     *
     * @param visible the new fullscreen button visibility
     */
    public void setFullscreenButtonVisible(final boolean visible) {
        videoAdPlayerView.setFullscreenButtonVisible(visible);
    }

    /**
     * Returns the video roll setting for this ad view. This setting controls whether pre rolls,
     * post rolls or both are requested.
     *
     * @return the roll setting
     */
    RollSetting getRollSetting() {
        return rollSetting;
    }

    /**
     * Takes effect on the next requestAds call, including the first, which is posted during
     * initialization.
     */
    void setRollSetting(final RollSetting rollSetting) {
        this.rollSetting = rollSetting;
    }

    /**
     * Returns the listener set with <code>setListener()</code>
     *
     * @return listener instance
     */
    public Listener getListener() {
        return listener;
    }

    /**
     * Add a listener that will be notified about video ad player specific events.
     *
     * @param listener the listener
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }
}
