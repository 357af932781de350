/*
 * Process-wide singleton that owns the HTTP request center, the location provider and the
 * advertising ID collector, and caches device and app info. It also holds two int-keyed depots for
 * handing AdCreativeView objects and Messages between components. warmUp must run before
 * getInstance returns anything but null, and gatherAppInfo must run before getAppInfo returns a
 * value.
 */
package com.alviro.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Message;
import android.util.SparseArray;
import android.webkit.WebView;

class SDK {

    /**
     * Read once when the class is initialised; the system property overrides the built-in default.
     * The field is not final, so it can still be reassigned later.
     */
    static String AD_SERVER_URL = System.getProperty("alviro.adServerUrl", "http://adserver.example/");
    static final int AD_REQUEST_TIMEOUT = 5000;

    private static SDK instance;

    private HTTPRequestCenter requestCenter;
    private LocationProvider locationProvider;
    private AdvertisingIdCollector advertisingIdCollector;

    private AppInfo appInfo;

    private SparseArray<AdCreativeView> adCreativeViewDepot = new SparseArray<AdCreativeView>();
    private SparseArray<Message> messageDepot = new SparseArray<Message>();

    /**
     * Only the first successful call builds the instance. Both checks run before it, so if either
     * throws, no instance is kept and a later call repeats them.
     */
    public static void warmUp(Context context) {
        if (instance == null) {
            AdActivity.assertManifestConfigurationIsValid(context);
            AdvertisingIdCollector.assertGooglePlayServicesLibAttached();
            instance = new SDK(context);
        }
    }

    public static SDK getInstance() {
        return instance;
    }

    private SDK(Context context) {
        requestCenter = new HTTPRequestCenter();
        locationProvider = new LocationProvider(context);

        advertisingIdCollector = new AdvertisingIdCollector();
        // Collection starts at construction, so the ID may already be known when first requested.
        advertisingIdCollector.collect(context);
    }


    /**
     * Computed once; later calls keep the first result, even when given a different context. The
     * Android ID goes through two digest helpers, only their results are stored, and the raw ID is
     * not kept in AppInfo.
     */
    public void gatherAppInfo(Context context) {
        if (appInfo == null) {
            String androidId = Utils.getAndroidId(context);
            // A throwaway WebView is built only to read its default user agent string.
            String userAgent = new WebView(context).getSettings().getUserAgentString();
            String appName = Utils.getApplicationName(context);
            String appVersion = Utils.getApplicationVersion(context);
            String udidMd5 = Utils.calculateMD5Digest(androidId);
            String udidSha1 = Utils.calculateSHA1Digest(androidId);

            appInfo = new AppInfo(appName, appVersion, userAgent, udidMd5, udidSha1);
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public HTTPRequestCenter getRequestCenter() {
        return requestCenter;
    }

    public Location getCurrentLocation() {
        return locationProvider.getLocation();
    }

    /**
     * Returns the value read before any new collection. A missing ID still yields null on this
     * call, because collect is re-run but not awaited here.
     */
    public String getAdvertisementId(Context context) {
        String advertisingId = advertisingIdCollector.getAdvertisingId();
        if (advertisingId == null) {
            advertisingIdCollector.collect(context);
        }
        return advertisingId;
    }

    /**
     * Same pattern as above: a null value triggers another collect and is still returned.
     */
    public Boolean getAdvertisingLimitAdTracking(Context context) {
        Boolean limitAdTracking = advertisingIdCollector.getLimitAdTracking();
        if (limitAdTracking == null) {
            advertisingIdCollector.collect(context);
        }
        return limitAdTracking;
    }

    public void pushAdCreativeViewToDepot(int id, AdCreativeView adCreativeView) {
        adCreativeViewDepot.put(id, adCreativeView);
    }

    /**
     * Popping removes the entry, so each pushed view can be taken out once; an unknown id returns
     * null.
     */
    public AdCreativeView popAdCreativeViewFromDepot(int id) {
        AdCreativeView adCreativeView = adCreativeViewDepot.get(id);
        adCreativeViewDepot.delete(id);
        return adCreativeView;
    }

    public boolean adCreativeViewDepotContainsAdCreativeView(int id) {
        // A null stored under the id counts as absent.
        return adCreativeViewDepot.get(id) != null;
    }

    public void pushMessageToDepot(int id, Message msg) {
        messageDepot.put(id, msg);
    }

    /**
     * Same one-shot take-out as the view depot.
     */
    public Message popMessageFromDepot(int id) {
        Message msg = messageDepot.get(id);
        messageDepot.delete(id);
        return msg;
    }
}
