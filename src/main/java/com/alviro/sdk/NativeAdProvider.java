/*
 * Loads native ads for one site token and schema name through a single NativeAdLoader. The
 * constructor validates its arguments, warms up the SDK and gathers app info, then gives the
 * loader a data source and a listener. The data source builds request parameters from app info,
 * display metrics, locale, location and device IDs on each call. The listener keeps the latest ad
 * and passes results on to the external listener. With autoreload on, reloads form a chain: the
 * timer's task starts a load, and each load's success or failure starts the timer again.
 */
package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Loads native ads for the site token and schema name given during construction of the instance.
 * Loaded ads can automatically be reloaded when autoreload is enabled.
 * Register a {@link NativeAdLoadListener} to track loading status.
 * <p>
 *     NativeAdProvider is the building block of {@link NativeAdView}, which loads and provides
 *     the ad for filling the view.
 * </p>
 */
public class NativeAdProvider {
    // =============================================================================================
    // Constant Fields
    // =============================================================================================

    private static final boolean DEFAULT_AUTORELOAD = false;
    private static final boolean DEFAULT_DEBUG = false;
    /**
     * The default of 45 lies inside the 30 to 120 range, so validating it in the constructor
     * leaves it unchanged.
     */
    private static final int DEFAULT_AUTORELOAD_INTERVAL_SECONDS = 45;
    /**
     * The lower and upper limits are inclusive: values below 30 become 30 and values above 120
     * become 120.
     */
    private static final int AUTORELOAD_INTERVAL_SECONDS_MIN = 30;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MAX = 120;

    // =============================================================================================
    // Fields
    // =============================================================================================

    private Context context;
    private String siteToken;
    private String schemaName;
    /**
     * Created once in the constructor; every manual and automatic load goes through this loader.
     */
    private NativeAdLoader adLoader;
    private NativeAdLoadListener listener;
    /**
     * Set on each successful load and reset to null on each failure, so a failed reload also
     * clears an ad that loaded earlier.
     */
    private NativeAd currentAd;
    /**
     * Starts as false, the Java default, and is changed only through setAutoreload.
     */
    private boolean autoreload;
    private int autoreloadIntervalSeconds;
    private Timer autoreloadTimer;
    /**
     * Read by the data source each time it builds parameters, so a change applies to the next
     * request, not to one already built.
     */
    private boolean debug;

    // =============================================================================================
    // Constructors
    // =============================================================================================

    /**
     * Creates ad provider instance for siteToken and schemaName. Autoreload is off by default,
     * so ads are loaded manually.
     * @param siteToken - AlviRo native ads site token for your application
     * @param schemaName - AlviRo schema name for native ads, for which you've been provided with site token
     */
    public NativeAdProvider(Context context, String siteToken, String schemaName) {
        // Validate parameters
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.isEmpty(), "siteToken cannot be empty");
        Utils.assertTrue(schemaName != null, "schemaName cannot be null");
        Utils.assertTrue(!schemaName.isEmpty(), "schemaName cannot be empty");

        // Warm up SDK before interacting with it
        SDK.warmUp(context);

        // Gather app info - it can be accessed after this call
        SDK.getInstance().gatherAppInfo(context);

        // Initialize instance
        this.context = context;
        this.siteToken = siteToken;
        this.schemaName = schemaName;

        // Ad loader
        autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(DEFAULT_AUTORELOAD_INTERVAL_SECONDS);
        // The server URL and timeout come from SDK constants; the data source is asked for the
        // token and parameters of each request.
        adLoader = new NativeAdLoader(SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT, createAdRequestDataSource());
        // The internal listener, not the public one, is attached to the loader, so the provider
        // can record the ad and drive autoreload before notifying callers.
        adLoader.setListener(createNativeAdLoadListener());

        // Autoreload
        autoreloadTimer = createAutoreloadTimer(autoreloadIntervalSeconds);
        // The timer assigned on the line above must already exist, because
        // setAutoreloadIntervalSeconds sets its wait time and setAutoreload starts or stops it.
        setAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        // This call changes nothing at construction: the field is already false and equals
        // DEFAULT_AUTORELOAD, and setAutoreload only acts on a change.
        setAutoreload(DEFAULT_AUTORELOAD);
        setDebug(DEFAULT_DEBUG);
    }

    // =============================================================================================
    // Public
    // =============================================================================================

    public void loadAd() {
        // Manual loading is refused while autoreload is on; the caller then gets only a log
        // warning and no listener callback.
        if(!autoreload) {
            adLoader.startLoading();
        } else {
            if(Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually load ad when autoreload is enabled.");
            }
        }
    }

    public boolean isLoading() {
        return adLoader.isLoading();
    }

    public void stopLoading() {
        // The same gate as loadAd applies, so with autoreload on, the only way to stop loading
        // here is setAutoreload(false).
        if(!autoreload) {
            adLoader.stopLoading();
        } else {
            if(Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually stop loading when autoreload is enabled.");
            }
        }
    }

    // =============================================================================================
    // Ad Request Data Source
    // =============================================================================================

    private AdRequest.DataSource createAdRequestDataSource() {
        // Construct and return request data source for given site token and schema name
        return new AdRequest.DataSource() {
            @Override
            public String getSiteToken(AdRequest adRequest) {
                return siteToken;
            }

            // Builds a new parameter object on each call, so orientation, location, language and
            // IDs reflect the moment of the call.
            @Override
            public AdRequestParameters getAdRequestParameters(AdRequest adRequest) {
                // Obtain neccessary information and assemble it neatly
                AppInfo appInfo = SDK.getInstance().getAppInfo();
                // Uses the system display metrics rather than the stored context.
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

                // Assemble ad request parameters
                AdRequestParameters p = new AdRequestParameters();
                p.userAgent = appInfo.getUserAgent();
                // The single debug flag drives both the debug and the trace parameters.
                p.debug = debug;
                p.trace = debug;
                p.app = true;
                p.version = "5.3.1";
                p.requester = "android_sdk";
                p.format = "json";
                // Joins the native size's request name and the schema name with a hyphen: for
                // schema "list", the value is the request name followed by "-list".
                p.bannerType = AdSize.NATIVE.getRequestName() + '-' + schemaName;
                // The test is strictly greater, so a 1080x1920 screen and a square screen both
                // report portrait, and only 1920x1080 reports landscape.
                p.deviceOrientation = (dm.widthPixels > dm.heightPixels) ? "landscape"
                        : "portrait";
                p.deviceWidth = dm.widthPixels;
                p.deviceHeight = dm.heightPixels;
                p.deviceLanguage = Locale.getDefault().getLanguage();
                Location location = SDK.getInstance().getCurrentLocation();
                // With no known location, the latitude and longitude parameters are left unset
                // instead of being filled with zeros.
                if(location != null) {
                    p.lattitude = Double.toString(location.getLatitude());
                    p.longtitude = Double.toString(location.getLongitude());
                }
                p.appName = appInfo.getAppName();
                p.appVersion = appInfo.getAppVersion();
                p.ip = Utils.getLocalIpAddress();

                // Device IDs
                p.udidMd5 = appInfo.getUdidMd5();
                p.udidSha1 = appInfo.getUdidSha1();
                // The advertising ID and the limit-ad-tracking flag are looked up through the
                // context stored at construction.
                p.advertisingId = SDK.getInstance().getAdvertisementId(context);
                p.limitAdTracking = SDK.getInstance().getAdvertisingLimitAdTracking(context);

                // Android OS API level
                p.androidApi = Build.VERSION.SDK_INT;

                return p;
            }
        };
    }

    // =============================================================================================
    // Ad Load Listener
    // =============================================================================================

    private NativeAdLoadListener createNativeAdLoadListener() {
        return new NativeAdLoadListener() {
            @Override
            public void onAdLoad(NativeAd ad) {
                // The ad is stored before the external listener runs, so getCurrentAd inside that
                // callback already returns the new ad.
                currentAd = ad;

                if(listener != null) {
                    listener.onAdLoad(currentAd);
                }

                // Start autoreloading
                if(autoreload) {
                    // Restarting the timer here, after each completion, keeps one load at a time
                    // in the autoreload chain.
                    autoreloadTimer.start();
                }
            }

            @Override
            public void onAdFailedToLoad() {
                // Clearing the ad on failure means getCurrentAd returns null until a later load
                // succeeds.
                currentAd = null;

                if(listener != null) {
                    listener.onAdFailedToLoad();
                }

                // Start autoreloading
                if(autoreload) {
                    // Failures also restart the timer, so autoreload keeps retrying after errors
                    // instead of stopping.
                    autoreloadTimer.start();
                }
            }
        };
    }

    // =============================================================================================
    // Autoreload
    // =============================================================================================

    public boolean isAutoreload() {
        return autoreload;
    }

    public void setAutoreload(boolean autoreload) {
        // Calls that don't change the value do nothing, so the timer is never started twice by a
        // repeated call.
        if(this.autoreload != autoreload) {
            this.autoreload = autoreload;

            // Configure based on autoreload status
            if(this.autoreload) {
                // Any manual load still in progress is stopped before the timer takes over the
                // loading.
                adLoader.stopLoading();
                autoreloadTimer.start();
            } else {
                // Disabling stops both the pending timer and any load in progress, so neither can
                // deliver another reload.
                autoreloadTimer.stop();
                adLoader.stopLoading();
            }
        }
    }

    public int getAutoreloadIntervalSeconds() {
        return autoreloadIntervalSeconds;
    }

    public void setAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
        // The value is clamped before conversion to milliseconds: 10 becomes 30, or 30000 ms; 200
        // becomes 120, or 120000 ms; 60 stays 60000 ms.
        this.autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        autoreloadTimer.setMillisToWait(this.autoreloadIntervalSeconds * 1000);
    }

    /**
     * Returns the input clamped to the inclusive 30 to 120 range and logs a warning whenever it
     * had to change the value.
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

    private Timer createAutoreloadTimer(int autoreloadIntervalSeconds) {
        // The constructor passes a value that is already validated, so the first wait is between
        // 30000 and 120000 ms.
        Timer timer = new Timer(autoreloadIntervalSeconds * 1000, new Runnable() {
            @Override
            public void run() {
                // Loading ad only when autoreload is enabled.
                if(autoreload) {
                    adLoader.startLoading();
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
    // Getters and Setters
    // =============================================================================================

    public String getSiteToken() {
        return siteToken;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Returns null before the first load and after any failed load.
     */
    public NativeAd getCurrentAd() {
        return currentAd;
    }


    public boolean isDebug() {
        return debug;
    }


    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    public NativeAdLoadListener getListener() {
        return listener;
    }


    /**
     * May be null; both internal callbacks check for null before passing results on.
     */
    public void setListener(NativeAdLoadListener listener) {
        this.listener = listener;
    }
}
