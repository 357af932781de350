package com.alviro.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alviro.sdk.AdCreativeViewContentBuilder.HDSetting;

import java.util.Arrays;
import java.util.Locale;

/**
 * This class implements {@link Ad} interface and represents ad that appears directly in the app's layout.
 * <p>
 * There are several steps that need to take place in order to successfully show ad from initializing
 * {@link AdView} instance to showing it in the layout.
 * <ol>
 * <li>Initialize {@link AdView} instance. This can be done by instantiating {@link AdView} class.
 * Instance of {@link AdView} can be also initialized using an Android View tree XML layout file.</li>
 * <li>Call {@link #loadAd()}.</li>
 * <li>Wait till we indicate that the ad successfully loaded by calling {@link AdListener#onAdLoad(Ad)} on instance of
 * {@link AdListener} supplied to {@link #setListener(AdListener)}.</li>
 * <li>Add {@link AdView} instance somewhere in the UI hierarchy.</li>
 * </ol>
 */
public class AdView extends FrameLayout implements Ad {

    private static final boolean DEFAULT_DEBUG = false;
    private static final boolean DEFAULT_MRAID = true;
    private static final boolean DEFAULT_AUTORELOAD = false;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MIN = 30;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MAX = 120;
    private static final int DEFAULT_AUTORELOAD_INTERVAL_SECONDS = 45;
    private static final ReloadAnimation DEFAULT_RELOAD_ANIMATION = ReloadAnimation.CROSSFADE;

    private static final long RELOAD_ANIMATION_DURATION = 900;
    private static final long RELOAD_ANIMATION_DURATION_CROSSFADE = 300;

    private static final String XML_NAMESPACE = "http://schemas.android.com/apk/lib/com.alviro.sdk";

    /**
     * Fields below are only ever touched on the main thread. Views, the Handler and the animations
     * all require it.
     */
    private String siteToken;
    private AdSize adSize;
    private boolean debug;
    private AdLoader loader;
    private boolean mraid;
    private AdCreativeView adCreativeView;
    private AdListener listener;

    private boolean autoreload;
    private int autoreloadIntervalSeconds;
    private Timer autoreloadTimer;

    private Handler handler;

    private boolean reloadSuspended;
    private boolean attachedToWindow;

    private ReloadAnimation reloadAnimation;

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private AdCreativeView.Environment adCreativeViewEnvironment;
    private AdCreativeView.Listener adCreativeViewListener;

    /**
     * The number of screens the creative currently has presented. It must never go below zero.
     */
    private int screenDepth;

    private boolean adCreativeViewBiggerThanScreen;
    private View fadeView;

    /**
     * <p>Enum describing animation that will take place when {@link AdView} reloads its content with new ad.
     * Each animation has a name (that can be later used in the XML layout file).
     */
    public enum ReloadAnimation {
        /**
         * <p>Crossfade: when new ad is loaded to {@link AdView}, the old ad fades out and the new ad fades in.
         * <p>XML name: crossfade
         */
        CROSSFADE("crossfade"),

        /**
         * <p>Animation slides from left to right: when new ad is loaded, the old ad slides to the right
         * making way for the new ad.
         * <p>XML name: slide_from_left_to_right
         */
        SLIDE_FROM_LEFT_TO_RIGHT("slide_from_left_to_right"),

        /**
         * Animation slides from top to bottom: when new ad is loaded, the old ad slides to the bottom
         * making way for the new ad.
         * <p>XML name: slide_from_top_to_bottom
         */
        SLIDE_FROM_TOP_TO_BOTTOM("slide_from_top_to_bottom");

        private String name;

        ReloadAnimation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Constructs a new {@link AdView} instance.
     *
     * @param context  {@link Context} instance
     * @param siteToken site token used when requesting ads
     * @param adSize description of size of the {@link AdView}
     */
    public AdView(Context context, String siteToken, AdSize adSize) {
        super(context);
        SDK.warmUp(context);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Constructing from code.");
        }
        initialize(siteToken, adSize, DEFAULT_MRAID, DEFAULT_AUTORELOAD, DEFAULT_AUTORELOAD_INTERVAL_SECONDS, DEFAULT_RELOAD_ANIMATION, DEFAULT_DEBUG);
    }

    /**
     * Constructs a new {@link AdView} instance.
     *
     * @param context {@link Context} instance
     * @param attrs android view xml attributes
     */
    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a new {@link AdView} instance.
     *
     * @param context {@link Context} instance
     * @param attrs android view xml attributes
     * @param defStyle android view style
     */
    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor, a placeholder label is shown and none of the SDK is initialized.
        if (isInEditMode()) {
    		TextView textView = new TextView(context);
    		textView.setText("Ads from AlviRo");
    		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    		textView.setPadding(0, 10, 0, 10);
    		addView(textView);
        } else {
	        SDK.warmUp(context);
	        if (Logger.isLoggable(Log.DEBUG)) {
	            Logger.d(this, "Constructing from xml.");
	        }

	        if (Logger.isLoggable(Log.DEBUG)) {
	            Logger.d(this, "Loading parameters from xml using namespace: " + XML_NAMESPACE);
	        }

	        String siteToken = attrs.getAttributeValue(XML_NAMESPACE, "siteToken");
	        String adSizeString = attrs.getAttributeValue(XML_NAMESPACE, "adSize");
	        // Both attributes are required. A missing one throws while the layout is being
	        // inflated.
	        assertRequiredXMLAttributeIsSupplied("siteToken", siteToken);
	        assertRequiredXMLAttributeIsSupplied("adSize", adSizeString);

	        boolean debug = attrs.getAttributeBooleanValue(XML_NAMESPACE, "debug", DEFAULT_DEBUG);
	        // An unknown size name throws, and the message lists the accepted names.
	        AdSize adSize = AdSize.findAdSizeByRequestName(adSizeString);
	        if (adSize == null) {
	            throw new RuntimeException(String.format(Locale.US, "XML attribute \"%s\" is invalid: %s. Should be one of %s or have 'widthxheight' format.", "adSize", adSizeString, Arrays.toString(AdSize.getPossibleRequestNames())));
	        }
	        boolean mraid = attrs.getAttributeBooleanValue(XML_NAMESPACE, "mraid", DEFAULT_MRAID);

	        boolean autoreload = attrs.getAttributeBooleanValue(XML_NAMESPACE, "autoreload", DEFAULT_AUTORELOAD);
	        int autoreloadIntervalSeconds = attrs.getAttributeIntValue(XML_NAMESPACE, "autoreloadIntervalSeconds", DEFAULT_AUTORELOAD_INTERVAL_SECONDS);

	        String reloadAnimationString = attrs.getAttributeValue(XML_NAMESPACE, "reloadAnimation");
	        ReloadAnimation reloadAnimation = DEFAULT_RELOAD_ANIMATION;
	        // The name must match exactly and is case sensitive. An unknown name throws. A missing
	        // attribute falls back to crossfade.
	        if (reloadAnimationString != null) {
	            ReloadAnimation selectedReloadAnimation = null;
	            for (ReloadAnimation r : ReloadAnimation.values()) {
	                if (reloadAnimationString.equals(r.getName())) {
	                    selectedReloadAnimation = r;
	                    break;
	                }
	            }
	            if (selectedReloadAnimation == null) {
	                ReloadAnimation[] values = ReloadAnimation.values();
	                String[] possibleNames = new String[values.length];
	                for (int i = 0; i < values.length; i++) {
	                    possibleNames[i] = values[i].getName();
	                }

	                throw new RuntimeException(String.format(Locale.US, "XML attribute \"%s\" is invalid: %s. Should be one of: %s.", "reloadAnimation", reloadAnimationString, Arrays.toString(possibleNames)));
	            } else {
	                reloadAnimation = selectedReloadAnimation;
	            }
	        }

	        initialize(siteToken, adSize, mraid, autoreload, autoreloadIntervalSeconds, reloadAnimation, debug);
        }
    }

    private void assertRequiredXMLAttributeIsSupplied(String name, String value) {
        boolean supplied = false;
        if (value != null) {
            supplied = true;
        }

        if (!supplied) {
            throw new RuntimeException(String.format(Locale.US, "Required XML attribute %s is missing.", name));
        }
    }

    /**
     * Shared setup for the code and XML constructors. The order matters: the loader must exist
     * before setDebug, and the timer must exist before setAutoreloadIntervalSeconds and
     * setAutoreload, because those setters call into them.
     */
    private void initialize(String siteToken, AdSize adSize, boolean mraid, boolean autoreload, int autoreloadIntervalSeconds, ReloadAnimation reloadAnimation, boolean debug) {
        // A null or empty site token, or a null size, fails here, before any loader or timer is
        // built.
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.equals(""), "siteToken cannot be empty");
        Utils.assertTrue(adSize != null, "adSize cannot be null");
        
        SDK.getInstance().gatherAppInfo(getContext());

        // The interval is clamped before the timer is created, so the timer never starts with an
        // out-of-range period.
        autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);

        loader = new AdLoader(getContext(), SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT, AdType.INLINE, createAdRequestDataSource());
        loader.setCallback(createAdLoaderCallback());

        autoreloadTimer = createAutoreloadTimer(autoreloadIntervalSeconds);

        handler = new Handler();

        this.siteToken = siteToken;
        this.adSize = adSize;
        setDebug(debug);

        // mraid and the reload animation are plain assignments. setAutoreload runs
        // after the interval is set, so a timer it starts already has the clamped period.
        setMraid(mraid);
        setAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        // this.autoreload is still false at this point, so passing true goes through the enabling
        // branch. It starts the timer only if shouldStartAutoreloading holds, which cannot be true
        // before the view is attached.
        setAutoreload(autoreload);
        setReloadAnimation(reloadAnimation);

        Context context = getContext();
        this.adCreativeViewEnvironment = new AdCreativeView.Environment(
                new AdActivityPresenter(context),
                new AdCreativeViewExpander(context),
                new AdCreativeViewResizer(context),
                null,
                null,
                new AdCreativeViewPictureSaver(context));

        adCreativeViewListener = createAdCreativeViewListener();

        // Rechecks the ad size on every layout pass, because rotation or a resize can change
        // whether the creative fits on screen.
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                validateAdSize();
            }
        };
        
        // A black overlay used only by the crossfade animation. It stays GONE except while a
        // crossfade runs.
        fadeView = new View(getContext());
        fadeView.setBackgroundColor(Color.BLACK);
        fadeView.setVisibility(View.GONE);
        int viewWidth;
        // Positive sizes are in dp and are converted to pixels. Zero or negative sizes are passed
        // to LayoutParams unchanged rather than scaled, so values such as MATCH_PARENT (-1) keep
        // their meaning.
        if (adSize.getWidth() > 0) {
            viewWidth = Utils.dpToPx(adSize.getWidth());
        } else {
            viewWidth = adSize.getWidth();
        }
        int viewHeight;
        if (adSize.getHeight() > 0) {
            viewHeight = Utils.dpToPx(adSize.getHeight());
        } else {
            viewHeight = adSize.getHeight();
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER);
        fadeView.setLayoutParams(lp);
        addView(fadeView);
    }

    /**
     * Each load result, success or failure, restarts the autoreload timer if the view can show ads
     * now. The next reload is therefore timed from when the previous one finished, not from when it
     * started.
     */
    private AdLoader.Callback createAdLoaderCallback() {
        return new AdLoader.Callback() {
            @Override
            public void onAdLoaded(AdCreativeView adCreativeView) {
                // The creative is installed before the listener hears onAdLoad, so the listener
                // already sees the new ad in the view.
                AdView.this.setAdCreativeView(adCreativeView);
                if (listener != null) {
                    listener.onAdLoad(AdView.this);
                }

                if (autoreload && shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            }

            @Override
            public void onAdLoadFailed() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdView.this);
                }

                if (autoreload && shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            }
        };
    }

    private AdRequest.DataSource createAdRequestDataSource() {
        return new AdRequest.DataSource() {

            @Override
            public String getSiteToken(AdRequest adRequest) {
                return siteToken;
            }

            @Override
            public AdRequestParameters getAdRequestParameters(AdRequest adRequest) {
                AppInfo appInfo = SDK.getInstance().getAppInfo();
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                AdRequestParameters adRequestParameters = new AdRequestParameters();
                adRequestParameters.userAgent = appInfo.getUserAgent();
                adRequestParameters.debug = debug;
                adRequestParameters.trace = debug;
                adRequestParameters.app = true;

                adRequestParameters.version = "5.3.1";

                adRequestParameters.requester = "android_sdk";

                adRequestParameters.format = "json";
                
                adRequestParameters.bannerType = adSize.getRequestName();

                adRequestParameters.mraid = mraid;

                // Orientation is derived from the raw display size. For example, 1920x1080 gives
                // "landscape". A square display counts as "portrait".
                adRequestParameters.deviceOrientation = metrics.widthPixels > metrics.heightPixels ? "landscape" : "portrait";
                adRequestParameters.deviceWidth = metrics.widthPixels;
                adRequestParameters.deviceHeight = metrics.heightPixels;
                adRequestParameters.deviceLanguage = Locale.getDefault().getLanguage();

                // Lattitude & longitude
                Location location = SDK.getInstance().getCurrentLocation();
                // Coordinates are sent only when a location is available. Otherwise both fields
                // stay unset.
                if (location != null) {
                    adRequestParameters.lattitude = Double.toString(location.getLatitude());
                    adRequestParameters.longtitude = Double.toString(location.getLongitude());
                }

                adRequestParameters.appName = appInfo.getAppName();
                adRequestParameters.appVersion = appInfo.getAppVersion();

                // Set ip:
                adRequestParameters.ip = Utils.getLocalIpAddress();

                adRequestParameters.udidMd5 = appInfo.getUdidMd5();
                adRequestParameters.udidSha1 = appInfo.getUdidSha1();
                adRequestParameters.advertisingId = SDK.getInstance().getAdvertisementId(AdView.this.getContext());
                adRequestParameters.limitAdTracking = SDK.getInstance().getAdvertisingLimitAdTracking(AdView.this.getContext());

                adRequestParameters.androidApi = Build.VERSION.SDK_INT;

                return adRequestParameters;
            }
        };
    }

    /**
     * The period is given in milliseconds. For example, the default 45 s gives 45000 ms.
     */
    private Timer createAutoreloadTimer(int autoreloadIntervalSeconds) {
        Timer result = new Timer(autoreloadIntervalSeconds * 1000, new Runnable() {
            @Override
            public void run() {
                // The timer can still fire after autoreload has been turned off, so the flag is
                // checked again here.
                if (autoreload) {
                    loader.load();
                } else {
                    if (Logger.isLoggable(Log.WARN)) {
                        Logger.w(this, "Can't autoreload when autoreload is disabled.");
                    }
                }
            }
        });

        result.reset(0L);

        return result;
    }

    @Override
    public void loadAd() {
        // Manual loading is allowed only while autoreload is off. While a presented screen has
        // suspended reloading, the call does not load and reports a failure to the listener
        // instead.
        if (!autoreload) {
            if (!reloadSuspended) {
                loader.load();
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Failed to load ad. Loading is temporary suspended.");
                }
                if (listener != null) {
                    listener.onAdFailedToLoad(AdView.this);
                }
            }
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually load ad when autoreload is enabled.");
            }
        }
    }

    @Override
    public boolean isLoading() {
        return loader.isLoading();
    }

    @Override
    public void stopLoading() {
        // Like loadAd, this is ignored while autoreload controls the loader.
        if (!autoreload) {
            loader.stopLoading();
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually stop loading when autoreload is enabled.");
            }
        }
    }

    /**
     * Checks whether {@link AdView} will load new ads at time intervals.
     *
     * @return true if {@link AdView} loads new ad an configured time intervals, false otherwise
     */
    public boolean isAutoreload() {
        return autoreload;
    }

    /**
     * Enables/disables {@link AdView} to load new ads an configured time intervals.
     * <p>
     * By default this mode is disabled.
     * <p>
     * When autoreload is enabled, {@link AdView} tries to load new ads to user as long as {@link AdView} is attached to the window,
     * is visible and has focus.
     *
     * @param autoreload true to enable autoreload, false to disable it
     */
    public void setAutoreload(boolean autoreload) {
        if (this.autoreload != autoreload) {
            this.autoreload = autoreload;

            // When autoreload is enabled, any manual load in flight is stopped so it cannot run
            // alongside timed loads. The timer starts only if the view can show ads right now.
            // Otherwise a later lifecycle hook starts it.
            if (autoreload) {
                loader.stopLoading();
                if (shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            } else {
                autoreloadTimer.stop();
                loader.stopLoading();
            }
        }
    }

    /**
     * Returns interval in seconds an {@link AdView} has for loading new ads.
     *
     * @return interval in seconds an {@link AdView} has for loading new ads
     */
    public int getAutoreloadIntervalSeconds() {
        return autoreloadIntervalSeconds;
    }

    /**
     * Sets interval in seconds an {@link AdView} has for loading new ads.
     * Default value is {@value #DEFAULT_AUTORELOAD_INTERVAL_SECONDS}.
     *
     * @param autoreloadIntervalSeconds interval in seconds an {@link AdView} has for loading new ads
     */
    public void setAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
        // Out-of-range values are clamped, not rejected. For example, 10 becomes 30 and 200
        // becomes 120.
        autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        this.autoreloadIntervalSeconds = autoreloadIntervalSeconds;
        autoreloadTimer.setMillisToWait(autoreloadIntervalSeconds * 1000);
    }

    private void setReloadSuspended(boolean reloadSuspended) {
        // Only real changes act, and only the timer is affected. With autoreload off, suspension
        // matters only to loadAd.
        if (this.reloadSuspended != reloadSuspended) {
            this.reloadSuspended = reloadSuspended;
            if (autoreload) {
                if (reloadSuspended) {
                    autoreloadTimer.stop();
                } else {
                    // Resuming still requires the view to be attached, focused and visible.
                    if (this.autoreload && shouldStartAutoreloading()) {
                        autoreloadTimer.start();
                    }
                }
            }
        }
    }

    /**
     * Clamps the value to the range 30 to 120 seconds and logs a warning when it changes the
     * value.
     */
    private int validateAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
        int result = autoreloadIntervalSeconds;

        if (autoreloadIntervalSeconds < AUTORELOAD_INTERVAL_SECONDS_MIN) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(Locale.US, "Invalid autoreload interval: %d. Shouldn't be less than %d. Setting it to %d.", autoreloadIntervalSeconds, AUTORELOAD_INTERVAL_SECONDS_MIN, AUTORELOAD_INTERVAL_SECONDS_MIN));
            }
            result = AUTORELOAD_INTERVAL_SECONDS_MIN;
        } else if (autoreloadIntervalSeconds > AUTORELOAD_INTERVAL_SECONDS_MAX) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(Locale.US, "Invalid autoreload interval: %d. Shouldn't be greater than %d. Setting it to: %d.", autoreloadIntervalSeconds, AUTORELOAD_INTERVAL_SECONDS_MAX, AUTORELOAD_INTERVAL_SECONDS_MAX));
            }
            result = AUTORELOAD_INTERVAL_SECONDS_MAX;
        }

        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Attached to window");
        }

        super.onAttachedToWindow();
        // The flag is set before the check, because shouldStartAutoreloading reads it.
        attachedToWindow = true;
        if (autoreload) {
            if (shouldStartAutoreloading()) {
                autoreloadTimer.start();
            }
        }

        // Paired with the removal in onDetachedFromWindow, so each attach registers the listener
        // only once.
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Detached from window");
        }

        // removeOnGlobalLayoutListener exists only from API 16. Older versions need the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            removeOnGlobalLayoutListenerApiOld(this, onGlobalLayoutListener);
        } else {
            removeOnGlobalLayoutListenerApi16(this, onGlobalLayoutListener);
        }
        
        super.onDetachedFromWindow();
        attachedToWindow = false;
        if (autoreload) {
            autoreloadTimer.stop();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void removeOnGlobalLayoutListenerApi16(View view, OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    @SuppressWarnings("deprecation")
    private static void removeOnGlobalLayoutListenerApiOld(View view, OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, String.format(Locale.US, "Window focus changed. hasWindowFocus: %b.", hasWindowFocus));
        }

        super.onWindowFocusChanged(hasWindowFocus);
        // Gaining focus can start the timer. Only losing focus stops it and cancels any load in
        // flight. Other reasons the start check fails leave the timer as it is.
        if (autoreload) {
            if (shouldStartAutoreloading()) {
                autoreloadTimer.start();
            } else if (!hasWindowFocus) {
                autoreloadTimer.stop();
                loader.stopLoading();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, String.format(Locale.US, "Changed visibility. visibility: %d.", visibility));
        }

        super.setVisibility(visibility);
        // The timer stops, and any load is cancelled, when the view is not actually on screen.
        // isShown also takes the visibility of ancestors into account.
        if (autoreload) {
            if (shouldStartAutoreloading()) {
                autoreloadTimer.start();
            } else if (!isShown()) {
                autoreloadTimer.stop();
                loader.stopLoading();
            }
        }
    }

    private AdCreativeView.Listener createAdCreativeViewListener() {
        return new AdCreativeView.Listener() {
            @Override
            public void onAdCreativeViewPresentScreen(AdCreativeView adCreativeView, Reason reason) {
                // Nested screens are counted. Only the first present suspends reloading and
                // notifies the listener, and only the matching last dismiss resumes reloading. For
                // example, present, present, dismiss leaves depth 1, so reloading is still
                // suspended.
                if (screenDepth == 0) {
                    setReloadSuspended(true);
                    if (AdView.this.listener != null) {
                        AdView.this.listener.onAdPresentScreen(AdView.this);
                    }
                }

                screenDepth += 1;
            }

            @Override
            public void onAdCreativeViewRefreshScreen(AdCreativeView adCreativeView, Reason reason) {

            }

            @Override
            public void onAdCreativeViewDismissScreen(AdCreativeView adCreativeView, Reason reason) {
                // Each dismiss must pair with a present. An unmatched dismiss would push the depth
                // below zero, and the resume branch would never run.
                screenDepth -= 1;

                if (screenDepth == 0) {
                    setReloadSuspended(false);
                    if (AdView.this.listener != null) {
                        AdView.this.listener.onAdDismissScreen(AdView.this);
                    }
                }
            }

            @Override
            public void onAdCreativeViewLeaveApplication(AdCreativeView adCreativeView, Reason reason) {
                // Leaving the application is reported to the listener as both a leave and a click,
                // in that order.
                if (AdView.this.listener != null) {
                    AdView.this.listener.onAdLeaveApplication(AdView.this);
                    AdView.this.listener.onAdClick(AdView.this);
                }
            }
        };
    }

    /**
     * Autoreload runs only while all of these hold: not suspended by a presented screen, attached,
     * focused and VISIBLE. Every lifecycle hook above re-evaluates this condition.
     */
    private boolean shouldStartAutoreloading() {
        return !reloadSuspended && attachedToWindow && hasWindowFocus() && getVisibility() == View.VISIBLE;
    }

    /**
     * Debug mode skips this check. Otherwise the creative is hidden when its dp size in pixels
     * exceeds the screen. For example, a 728 dp wide ad at density 2 is 1456 px, which is wider
     * than a 1080 px screen, so it becomes GONE.
     */
    private void validateAdSize() {
        if (adCreativeView != null && !debug) {
            final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // The result is stored because the crossfade reads it to skip animating a creative
            // that is hidden.
            this.adCreativeViewBiggerThanScreen= Utils.dpToPx(adSize.getWidth()) > metrics.widthPixels || Utils.dpToPx(adSize.getHeight()) > metrics.heightPixels;
            if ((adCreativeView.getVisibility() == View.VISIBLE) && adCreativeViewBiggerThanScreen) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "Ad size will not fit on screen. Hiding ad.");
                }
            }
            adCreativeView.setVisibility(adCreativeViewBiggerThanScreen ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns site token for the {@link AdView}.
     *
     * @return site token for the {@link AdView}
     */
    @Override
    public String getSiteToken() {
        return siteToken;
    }

    /**
     * Checks whether debug mode is enabled.
     * <p> By default this mode is disabled.
     *
     * @return true if {@link AdView} is in debug mode, false otherwise
     */
    @Override
    public boolean isDebug() {
        return debug;
    }

    /**
     * Enables/disables debug mode.
     * <p> By default this mode is disabled.
     *
     * @param debug true to enable debug mode, false to disable it
     */
    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
        loader.setDebug(debug);
    }

    HDSetting getHdSetting() {
        return loader.getHDSetting();
    }

    void setHDSetting(HDSetting hdSetting) {
        loader.setHDSetting(hdSetting);
    }

    /**
     * Checks whether {@link AdView} will load ads that have MRAID content.
     * <p> By default this mode is enabled.
     *
     * @return true if {@link AdView} will try to load ads that have MRAID content, false otherwise
     */
    @Override
    public boolean isMraid() {
        return mraid;
    }

    /**
     * Enables/disables to load ads that have MRAID content.
     * <p> By default this mode is enabled.
     *
     * @param mraid true to enable mode for loading MRAID ads, false to disable it
     */
    @Override
    public void setMraid(boolean mraid) {
        this.mraid = mraid;
    }

    /**
     * Swaps in a new creative. The old one is detached from the listener and environment right
     * away, so it sends no more callbacks, but it stays in the layout until the reload animation
     * finishes.
     */
    private void setAdCreativeView(final AdCreativeView newAdCreativeView) {
        final AdCreativeView prevAdCreativeView = this.adCreativeView;

        if (this.adCreativeView != null) {
            this.adCreativeView.setAdListener(null);
            this.adCreativeView.setEnvironment(null);
            this.adCreativeView = null;
        }

        this.adCreativeView = newAdCreativeView;
        if (this.adCreativeView != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dpToPx(adSize.getWidth()), Utils.dpToPx(adSize.getHeight()));
            lp.gravity = Gravity.CENTER;
            this.adCreativeView.setLayoutParams(lp);
            this.adCreativeView.setAdListener(adCreativeViewListener);
            this.adCreativeView.setEnvironment(adCreativeViewEnvironment);
        }

        // The new view is added before the size check, so validateAdSize sees it.
        // runReloadAnimation then reads the flag that validateAdSize just set.
        addView(this.adCreativeView);
        validateAdSize();

        // The end action removes the previous creative. Every animation path must run it exactly
        // once, or old creatives pile up in the layout.
        runReloadAnimation(prevAdCreativeView, this.adCreativeView, reloadAnimation, new Runnable() {
            @Override
            public void run() {
                // Remove old ad creative:
                if (prevAdCreativeView != null) {
                    removeView(prevAdCreativeView);
                }
            }
        });
    }

    private void runReloadAnimation(final View prevView, final View newView, ReloadAnimation animation, final Runnable endAction) {
        if (animation != null) {
            switch (animation) {
                case CROSSFADE: {
                    // Crossfade through black. First the overlay fades in over the old ad, taking
                    // 300 ms. Then it fades out to reveal the new ad, taking another 300 ms. When
                    // the ad is too big for the screen, or there is nothing to animate, the
                    // animation is skipped and the end action runs at once.
                    if (!adCreativeViewBiggerThanScreen && (newView != null  || prevView != null)) {
                        // The overlay is brought to the front so it covers both creatives while
                        // the animation runs.
                        fadeView.bringToFront();
                        fadeView.setVisibility(View.VISIBLE);
                        Animation fadeInAnimation = null;
                        if (prevView != null) {
                            prevView.setVisibility(View.VISIBLE);
                            // This alpha applies to the black overlay, not to the old view. Going
                            // from 0 to 1 gradually hides the old ad behind it.
                            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                            fadeInAnimation.setDuration(RELOAD_ANIMATION_DURATION_CROSSFADE);
                            fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        }
                        Animation fadeOutAnimation = null;
                        if (newView != null) {
                            // The new ad stays invisible until the fade-out phase starts, so it
                            // does not show through during the first phase.
                            newView.setVisibility(View.INVISIBLE);
                            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                            fadeOutAnimation.setDuration(RELOAD_ANIMATION_DURATION_CROSSFADE);
                            fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        }

                        if (fadeInAnimation != null) {
                            final Animation finalFadeOutAnimation = fadeOutAnimation;
                            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Once the overlay is fully opaque, the old ad is hidden and
                                    // the second phase starts. If there is no new view, the
                                    // sequence ends here.
                                    prevView.setVisibility(View.INVISIBLE);
                                    if (finalFadeOutAnimation != null) {
                                        fadeView.startAnimation(finalFadeOutAnimation);
                                    } else {
                                        if (endAction != null) {
                                            endAction.run();
                                        }
                                    }
                                }
                            });

                            fadeView.startAnimation(fadeInAnimation);
                        }

                        if (fadeOutAnimation != null) {
                            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The new ad becomes visible only when the overlay starts
                                    // fading out.
                                    newView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The overlay is hidden again after the reveal, so it does not
                                    // block touches on the new ad.
                                    fadeView.setVisibility(View.GONE);
                                    if (endAction != null) {
                                        endAction.run();
                                    }
                                }
                            });
                            // The fade-out is started directly only when there was no fade-in
                            // phase. Otherwise the fade-in's end callback chains into it.
                            if (fadeInAnimation == null) {
                                fadeView.startAnimation(fadeOutAnimation);
                            }
                        }
                    } else {
                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                } break;
                // The old and new views slide at the same time. Only the incoming slide carries
                // the end action, so the old view is removed when the new one has arrived.
                case SLIDE_FROM_LEFT_TO_RIGHT: {
                    runReloadAnimationSlideFromLeftToRight(prevView, false, null);
                    runReloadAnimationSlideFromLeftToRight(newView, true, endAction);
                } break;
                case SLIDE_FROM_TOP_TO_BOTTOM: {
                    runReloadAnimationSlideFromTopToBottom(prevView, false, null);
                    runReloadAnimationSlideFromTopToBottom(newView, true, endAction);
                } break;
                default: {
                    if (endAction != null) {
                        endAction.run();
                    }
                } break;
            }
        } else {
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    /**
     * Offsets are fractions of the parent's width. An incoming view moves from -1 (one parent
     * width to the left) to 0. An outgoing view moves from 0 to 1 (off to the right). Each slide
     * takes 900 ms.
     */
    private void runReloadAnimationSlideFromLeftToRight(final View view, boolean in, final Runnable endAction) {
        if (view != null) {
            TranslateAnimation animation;
            if (in) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                animation.setDuration(RELOAD_ANIMATION_DURATION);
                animation.setInterpolator(new AccelerateInterpolator());
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                animation.setDuration(RELOAD_ANIMATION_DURATION);
                animation.setInterpolator(new AccelerateInterpolator());
            }

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end action is posted rather than run inline, so the view is removed
                    // after the animation callback has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (endAction != null) {
                                endAction.run();
                            }
                        }
                    });
                }
            });

            view.startAnimation(animation);
        } else {
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    /**
     * Same as the horizontal slide, but on the Y axis. An incoming view starts one parent height
     * above its place, and an outgoing view ends one parent height below it.
     */
    private void runReloadAnimationSlideFromTopToBottom(final View view, boolean in, final Runnable endAction) {
        if (view != null) {
            TranslateAnimation animation;
            if (in) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                animation.setDuration(RELOAD_ANIMATION_DURATION);
                animation.setInterpolator(new AccelerateInterpolator());
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
                animation.setDuration(RELOAD_ANIMATION_DURATION);
                animation.setInterpolator(new AccelerateInterpolator());
            }

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (endAction != null) {
                                endAction.run();
                            }
                        }
                    });
                }
            });

            view.startAnimation(animation);
        } else {
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    /**
     * Gets reload animation specifying animation {@link AdView} uses when new ad appears during reload.
     * <p>Possible values:
     * <ul>
     * <li>{@link com.alviro.sdk.AdView.ReloadAnimation#CROSSFADE}</li>
     * <li>{@link com.alviro.sdk.AdView.ReloadAnimation#SLIDE_FROM_LEFT_TO_RIGHT}</li>
     * <li>{@link com.alviro.sdk.AdView.ReloadAnimation#SLIDE_FROM_TOP_TO_BOTTOM}</li>
     * </ul>
     *
     * @return reload animation used by {@link AdView} when new ad appears during reload
     */
    public ReloadAnimation getReloadAnimation() {
        return reloadAnimation;
    }

    /**
     * Sets reload animation specifying animation {@link AdView} uses when new ad appears during reload.
     * Default value is {@link com.alviro.sdk.AdView.ReloadAnimation#CROSSFADE}
     * <p>Possible values:
     * <ul>
     * <li>{@link com.alviro.sdk.AdView.ReloadAnimation#CROSSFADE}</li>
     * <li>{@link com.alviro.sdk.AdView.ReloadAnimation#SLIDE_FROM_LEFT_TO_RIGHT}</li>
     * <li>{@link com.alviro.sdk.AdView.ReloadAnimation#SLIDE_FROM_TOP_TO_BOTTOM}</li>
     * </ul>
     *
     * @param reloadAnimation reload animation used by {@link AdView} when new ad appears during reload
     */
    public void setReloadAnimation(ReloadAnimation reloadAnimation) {
        this.reloadAnimation = reloadAnimation;
    }

    /**
     * Returns {@link AdListener} used for listening to {@link AdView} actions.
     *
     * @return {@link AdListener} used for listening to {@link AdView} actions
     */
    @Override
    public AdListener getListener() {
        return listener;
    }

    /**
     * Sets {@link AdListener} used for listening to {@link AdView} actions.
     *
     * @param listener {@link AdListener} used for listening to {@link AdView} actions
     */
    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }


}
