package com.alviro.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A view that inflates a template layout and fills it with ads from its own NativeAdProvider. It
 * drives autoreload with its own timer, which runs only while the view is attached, focused,
 * visible and not suspended.
 */
public class NativeAdView extends FrameLayout {
    // =============================================================================================
    // Listener Interface
    // =============================================================================================

    public interface Listener {
        public void onAdLoad(NativeAdView adView);
        public void onAdFailedToLoad(NativeAdView nativeAdView);
        public void onAdImpression(NativeAdView nativeAdView);
        public void onAdPresentScreen(NativeAdView nativeAdView);
        public void onAdDismissScreen(NativeAdView nativeAdView);
        public void onAdLeaveApplication(NativeAdView nativeAdView);
        public void onAdClick(NativeAdView nativeAdView);
    }

    // =============================================================================================
    // Constant Fields
    // =============================================================================================

    private static final boolean DEFAULT_AUTORELOAD = false;

    private static final int DEFAULT_AUTORELOAD_INTERVAL_SECONDS = 45;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MIN = 30;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MAX = 120;

    // =============================================================================================
    // Fields
    // =============================================================================================

    private int templateLayoutResid;
    private View adView;
    private NativeAdViewFiller nativeAdViewFiller;
    private Listener listener;
    private NativeAdProvider nativeAdProvider;
    private boolean autoreload;
    private int autoreloadIntervalSeconds;
    private Timer autoreloadTimer;
    private boolean reloadSuspended;
    private boolean attachedToWindow;

    // =============================================================================================
    // Constructors
    // =============================================================================================

    /**
     * Instantiates NativeAdView, loading ads for site token, schema name and inflating view from
     * the template layout. Used when creating the view from code.
     *
     * @param siteToken
     * @param schemaName
     */
    public NativeAdView(Context context, String siteToken, String schemaName, int templateLayoutResid) {
        super(context);

        // Warm up SDK before interacting with it
        SDK.warmUp(context);

        // Initialize instance
        if(Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Constructing from code.");
        }
        initialize(context, siteToken, schemaName, templateLayoutResid, DEFAULT_AUTORELOAD, DEFAULT_AUTORELOAD_INTERVAL_SECONDS);
    }

    /**
     * Called to create NativeAdView instance from XML. Reads parameters for loading and inflates
     * view from reqired template layout. Throws exception if parameters are missing from XML description.
     *
     * @param context
     * @param attrs
     */
    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Make interface builders and layout preview recognize presence of this view
        if(isInEditMode()) {
            // In the layout editor only a placeholder label is shown, and no SDK calls are made.
            TextView textView = new TextView(context);
            textView.setText("Ads from AlviRo");
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, 10, 0, 10);
            addView(textView);
        }
        // Proceed with normal process of reating the instance
        else {
            // Warm up SDK before interacting with it
            SDK.warmUp(context);

            // Parameters to be obtained from attributes
            if(Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Constructing from xml.");
            }
            if(Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Loading parameters from xml using namespace: http://schemas.android.com/apk/lib/com.alviro.sdk");
            }
            String siteToken = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.alviro.sdk", "siteToken");
            String schemaName = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.alviro.sdk", "schemaName");
            // -1 marks a missing template resource; the check below rejects it.
            int templateLayoutResid = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/com.alviro.sdk", "template", -1);

            // Required XML attribute siteToken is missing.
            assertRequiredXMLAttributeIsSupplied("siteToken", siteToken);
            // Required XML attribute schemaName is missing.
            assertRequiredXMLAttributeIsSupplied("schemaName", schemaName);
            // Required XML attribute template is missing.
            assertRequiredXMLResourceAttributeIsSupplied("template", templateLayoutResid);

            // Autoreload parameters in attributes
            boolean autoreload = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/lib/com.alviro.sdk", "autoreload", false);
            // Any value is accepted here; initialize clamps it to 30..120.
            int autoreloadIntervalSeconds = attrs.getAttributeIntValue("http://schemas.android.com/apk/lib/com.alviro.sdk", "autoreloadIntervalSeconds", DEFAULT_AUTORELOAD_INTERVAL_SECONDS);

            // Initialize by using constructor parameters
            initialize(context, siteToken, schemaName, templateLayoutResid, autoreload, autoreloadIntervalSeconds);
        }
    }

    private void assertRequiredXMLAttributeIsSupplied(String name, String value) {
        if(value == null) {
            throw new RuntimeException(String.format(Locale.US, "Required XML attribute %s is missing.", name));
        }
    }

    private void assertRequiredXMLResourceAttributeIsSupplied(String name, int resid) {
        if(resid == -1) {
            throw new RuntimeException(String.format(Locale.US, "Required XML attribute %s is missing.", name));
        }
    }

    private void initialize(Context context, String siteToken, String schemaName, int templateResid, boolean autoreload, int autoreloadIntervalSeconds) {
        // Parameters should be properly suppllied. Make sure we won't proceed with bad ones.
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.isEmpty(), "siteToken cannot be empty");
        Utils.assertTrue(schemaName != null, "schemaName cannot be null");
        Utils.assertTrue(!schemaName.isEmpty(), "schemaName cannot be empty");
        // -1 is the same missing-resource marker used when reading XML attributes.
        Utils.assertTrue(templateResid != -1, "template resource id cannot be missing");

        // Template layout to inflate
        this.templateLayoutResid = templateResid;

        // Make sure autoreload interval is okay to use
        autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);

        // Ad loaded requires publisher account (site token) and schema name
        nativeAdProvider = new NativeAdProvider(context, siteToken, schemaName);
        nativeAdProvider.setListener(createNativeAdLoadingListener());

        // Default view filler
        nativeAdViewFiller = new NativeAdViewFiller();

        // Autoreload
        autoreloadTimer = createAutoreloadTimer(autoreloadIntervalSeconds);
        setAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        setAutoreload(autoreload);

        // Infate ad view template
        adView = LayoutInflater.from(context).inflate(templateLayoutResid, this, false);

        // Added view should be hidden because it can't be desplayed before loading is done
        adView.setVisibility(GONE);

        // Add the view as a child
        addView(adView);
    }

    // =============================================================================================
    // Ad Load Listener
    // =============================================================================================

    private NativeAdLoadListener createNativeAdLoadingListener() {
        return new NativeAdLoadListener() {
            @Override
            public void onAdLoad(NativeAd ad) {
                // The view is filled before the listener runs, so the listener sees a visible,
                // filled view.
                NativeAdView.this.setAd(ad);

                if(listener != null) {
                    listener.onAdLoad(NativeAdView.this);
                }

                // Start autoreloading
                if(autoreload && shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            }

            @Override
            public void onAdFailedToLoad() {
                // A failure doesn't touch the view, so any previously shown ad stays visible.
                if(listener != null) {
                    listener.onAdFailedToLoad(NativeAdView.this);
                }

                // Start autoreloading
                if(autoreload && shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            }
        };
    }

    // =============================================================================================
    // Native Ad Listener
    // =============================================================================================

    private NativeAdListener createNativeAdListener() {
        return new NativeAdListener() {
            @Override
            public void onAdImpression(NativeAd ad) {
                if(listener != null) {
                    listener.onAdImpression(NativeAdView.this);
                }
            }

            @Override
            public void onAdPresentScreen(NativeAd ad) {
                // Reloading is suspended while the ad shows its own screen, so the displayed ad
                // isn't replaced underneath it.
                setReloadSuspended(true);
                if(listener != null) {
                    listener.onAdPresentScreen(NativeAdView.this);
                }
            }

            @Override
            public void onAdDismissScreen(NativeAd ad) {
                // Dismissing the screen resumes reloading, which restarts the timer if the other
                // conditions hold.
                setReloadSuspended(false);
                if(listener != null) {
                    listener.onAdDismissScreen(NativeAdView.this);
                }
            }

            @Override
            public void onAdLeaveApplication(NativeAd ad) {
                if(listener != null) {
                    listener.onAdLeaveApplication(NativeAdView.this);
                }
            }

            @Override
            public void onAdClick(NativeAd ad) {
                if(listener != null) {
                    listener.onAdClick(NativeAdView.this);
                }
            }
        };
    }

    // =============================================================================================
    // Autorealod
    // =============================================================================================

    private Timer createAutoreloadTimer(int autoreloadIntervalSeconds) {
        Timer timer = new Timer(autoreloadIntervalSeconds * 1000, new Runnable() {
            @Override
            public void run() {
                // Loading ad only when autoreload is enabled
                if(autoreload) {
                    // Loads through the provider, whose own autoreload is off, so its manual load
                    // path is accepted.
                    nativeAdProvider.loadAd();
                } else {
                    if(Logger.isLoggable(Log.WARN)) {
                        Logger.w(this, "Can't autoreload when autoreload is disabled.");
                    }
                }
            }
        });

        timer.reset(0L);

        return timer;
    }

    // =============================================================================================
    // Window Attach State Listener
    // =============================================================================================

    @Override
    protected void onAttachedToWindow() {
        if(Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Attached to window");
        }
        super.onAttachedToWindow();

        attachedToWindow = true;

        // Attaching resumes autoreload only when focus, visibility and suspension state also allow
        // it.
        if(autoreload && shouldStartAutoreloading()) {
            autoreloadTimer.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Detached from window");
        }
        super.onDetachedFromWindow();

        attachedToWindow = false;

        // Detaching stops the timer; a load already in progress is not cancelled here.
        if(autoreload) {
            autoreloadTimer.stop();
        }
    }

    // =============================================================================================
    // Window Focus State Listener
    // =============================================================================================

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, String.format(Locale.US, "Window focus changed. hasWindowFocus: %b.", hasWindowFocus));
        }
        super.onWindowFocusChanged(hasWindowFocus);

        if(autoreload) {
            // Window focus is back
            if(shouldStartAutoreloading()) {
                autoreloadTimer.start();
            }
            // Window focus should be lost
            else if(!hasWindowFocus) {
                // Losing focus stops both the timer and any load in progress.
                autoreloadTimer.stop();
                nativeAdProvider.stopLoading();
            }
        }
    }

    // =============================================================================================
    // Window Visibility State Listener
    // =============================================================================================

    @Override
    public void setVisibility(int visibility) {
        if(Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, String.format(Locale.US, "Changed visibility. visibility: %d.", visibility));
        }
        super.setVisibility(visibility);

        if(autoreload) {
            // Window became visible
            if(shouldStartAutoreloading()) {
                autoreloadTimer.start();
            } else if(!isShown()) {
                autoreloadTimer.stop();
                nativeAdProvider.stopLoading();
            }
        }
    }

    // =============================================================================================
    // Set Ad
    // =============================================================================================

    private void setAd(NativeAd ad) {
        if(Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Set ad");
        }

        // Ask view filler to fill in the view
        nativeAdViewFiller.fillWithNativeAdData(adView, ad, createNativeAdListener());

        // As view is filled, make it visible
        adView.setVisibility(VISIBLE);
    }

    // =============================================================================================
    // Getters and Setters
    // =============================================================================================

    /**
     * Returns site token which was used to construct ad provider which is used to provide ads for
     * current view
     */
    public String getSiteToken() {
        return nativeAdProvider.getSiteToken();
    }

    /**
     * Returns schema name which was used to construct ad provider which is used to provide ads for
     * current view
     */
    public String getSchemaName() {
        return nativeAdProvider.getSchemaName();
    }

    /**
     * Loads ad for the site token and schema name given during construction of
     * {@link NativeAdProvider}. Loaded ads are automatically filled into current
     * view. Only can be used when autoreload is off, otherwise a warning is logged.
     *
     * <p>
     * Relevant method of {@link NativeAdProvider#loadAd()}.
     * </p>
     */
    public void loadAd() {
        if(!autoreload) {
            // While an ad screen is open, manual loads are refused and the listener gets a failure
            // callback instead.
            if(!reloadSuspended) {
                nativeAdProvider.loadAd();
            } else {
                if(Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Failed to load ad. Loading is temporary suspended.");
                }

                // Mock callback
                if(listener != null) {
                    listener.onAdFailedToLoad(this);
                }
            }
        } else {
            if(Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually load ad when autoreload is enabled.");
            }
        }
    }

    /**
     * Returns true if loading is in progress.
     *
     * <p>
     * Relevant to {@link NativeAdProvider#isLoading()}.
     * </p>
     */
    public boolean isLoading() {
        return nativeAdProvider.isLoading();
    }

    /**
     * Stops loading if it's in progress. Only can be used when autoreload is off.
     *
     * <p>
     * Relevant to {@link NativeAdProvider#stopLoading()}.
     * </p>
     */
    public void stopLoading() {
        if(!autoreload) {
            nativeAdProvider.stopLoading();
        } else {
            if(Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually stop loading when autoreload is enabled.");
            }
        }
    }

    /**
     * Returns autoreload status - whether ads are loaded and reloaded using periodical timer.
     */
    public boolean isAutoreload() {
        return autoreload;
    }

    /**
     * Sets autoreload status - whether ads are loaded and reloaded using periodical timer. By default
     * is off - {@link #DEFAULT_AUTORELOAD}.
     */
    public void setAutoreload(boolean autoreload) {
        // Configure only when autoreload is actually changed
        if(this.autoreload != autoreload) {
            this.autoreload = autoreload;

            // Configure based on autoreload status
            if(this.autoreload) {
                // Any manual load is cancelled before the timer takes over loading.
                nativeAdProvider.stopLoading();

                // The timer starts now only if the view can show ads; otherwise attach, focus or
                // visibility changes start it later.
                if(shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            } else {
                autoreloadTimer.stop();
                nativeAdProvider.stopLoading();
            }
        }
    }

    /**
     * Returns interval of autoreloads in seconds. Default it's {@link #DEFAULT_AUTORELOAD_INTERVAL_SECONDS}.
     */
    public int getAutoreloadIntervalSeconds() {
        return autoreloadIntervalSeconds;
    }

    /**
     * Sets interval of autoreloads in seconds. Autoreload interval specifies when next autoreload
     * should happen after previous one completed. By default it is
     * {@link #DEFAULT_AUTORELOAD_INTERVAL_SECONDS}. Value should be between
     * {@link #AUTORELOAD_INTERVAL_SECONDS_MIN} and {@link #AUTORELOAD_INTERVAL_SECONDS_MAX} inclusive.
     */
    public void setAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
        this.autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        // Seconds become timer milliseconds, for example 120 becomes 120000.
        autoreloadTimer.setMillisToWait(this.autoreloadIntervalSeconds * 1000);
    }

    /**
     * Suspends and resumes reloading. Called when the ad presents and dismisses a screen.
     * Can only be used internally. Next autoreload is cancelled or restarted depending
     * whether it's suspended or resumed.
     */
    private void setReloadSuspended(boolean reloadSuspended) {
        // Only a real change is acted on, so repeated present or dismiss events don't restart the
        // timer.
        if(this.reloadSuspended != reloadSuspended){
            this.reloadSuspended = reloadSuspended;

            if(autoreload) {
                // Stop autoreload temporarily
                if(this.reloadSuspended) {
                    autoreloadTimer.stop();
                }
                // Start restoring autoreloads back
                else if(autoreload && shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            }
        }
    }

    private boolean shouldStartAutoreloading() {
        // All four must hold: not suspended, attached, focused and visible.
        return !reloadSuspended && attachedToWindow && hasWindowFocus() && getVisibility() == VISIBLE;
    }

    /**
     * Returns properly formatted autoreload interval - in range between {@link #AUTORELOAD_INTERVAL_SECONDS_MIN}
     * and {@link #AUTORELOAD_INTERVAL_SECONDS_MAX}.
     */
    private int validateAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
        int validAutoreloadIntervalSeconds;

        // Make sure the value is not lesser than minimal allowed.
        if(autoreloadIntervalSeconds < AUTORELOAD_INTERVAL_SECONDS_MIN) {
            if(Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(Locale.US,
                        "Invalid autoreload interval: %d. Shouldn't be less than %d. Setting it to %d.",
                        autoreloadIntervalSeconds, AUTORELOAD_INTERVAL_SECONDS_MIN, AUTORELOAD_INTERVAL_SECONDS_MIN));
            }
            validAutoreloadIntervalSeconds = AUTORELOAD_INTERVAL_SECONDS_MIN;
        }
        // Make sure the value is not greater than maximal allowed.
        else if(autoreloadIntervalSeconds > AUTORELOAD_INTERVAL_SECONDS_MAX) {
            if(Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(Locale.US,
                        "Invalid autoreload interval: %d. Shouldn't be greater than %d. Setting it to: %d.",
                        autoreloadIntervalSeconds, AUTORELOAD_INTERVAL_SECONDS_MAX, AUTORELOAD_INTERVAL_SECONDS_MAX));
            }
            validAutoreloadIntervalSeconds = AUTORELOAD_INTERVAL_SECONDS_MAX;
        }
        // Value should be right
        else {
            validAutoreloadIntervalSeconds = autoreloadIntervalSeconds;
        }

        return validAutoreloadIntervalSeconds;
    }

    /**
     * Returns view filler which used to fill the view with loaded ad.
     */
    public NativeAdViewFiller getViewFiller() {
        return nativeAdViewFiller;
    }

    /**
     * Sets view filler which used to fill the view with loaded ad.
     */
    public void setViewFiller(NativeAdViewFiller nativeAdViewFiller) {
        // A new filler is used from the next loaded ad onward; the ad already shown is not
        // refilled.
        this.nativeAdViewFiller = nativeAdViewFiller;
    }

    /**
     * Returns listener registered to track ad loading status.
     */
    public Listener getListener() {
        return listener;
    }

    /**
     * Sets listener to track ad loading status.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
