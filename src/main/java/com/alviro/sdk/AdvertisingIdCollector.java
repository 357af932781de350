/*
 * Looks up the Google Play services advertising id and the limit-ad-tracking flag on a background
 * thread and stores them on the thread that created the collector. SUPPORTED is set once, when the
 * class loads, by probing for the AdvertisingIdClient class, and collect does nothing when it is
 * false. The worker hands its result back as a Pair through handler, whose callback writes
 * advertisingId and limitAdTracking; until that message is handled, both getters return null.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdCollector {

    public static boolean SUPPORTED;

    static {
        boolean supported;
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            supported = true;
        } catch (ClassNotFoundException e) {
            supported = false;
        }
        SUPPORTED = supported;
    }
    
    public Thread thread;
    public Handler handler;
    public String advertisingId;
    public Boolean limitAdTracking;


    public AdvertisingIdCollector() {
        // Handler(Callback) binds to the constructing thread's Looper, so the collector must be
        // built on a thread that has one; results are written on that thread.
        handler = new Handler(createCallback());
    }

    /**
     * Unlike the SUPPORTED probe, this check fails loudly with a RuntimeException when the library
     * is absent.
     */
    public static void assertGooglePlayServicesLibAttached() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            String msg = "Google Play services sdk is missing. Please setup it up for your project.";
            throw new RuntimeException(msg, e);
        }
    }

    public void collect(Context context) {
        // thread also serves as the busy flag; it is cleared when a result arrives, or when the
        // lookup fails, so a later collect() call tries again.
        if (SUPPORTED && thread == null) {
            thread = new Thread(createCollectAdvertisingIdAction(context));
            thread.start();
        }
    }

    private Runnable createCollectAdvertisingIdAction(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // This call blocks, which is why it runs on its own thread and not on the
                    // handler's thread.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String advertisingId = adInfo.getId();
                    Boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();

                    // Only the success path posts a message; each failure clears thread directly
                    // from the worker instead.
                    Message msg = handler.obtainMessage();
                    msg.obj = new Pair<String, Boolean>(advertisingId, limitAdTracking);
                    msg.sendToTarget();

                } catch (IOException e) {
                    thread = null;
                    if (Logger.isLoggable(Log.ERROR))
                        Logger.e(this, "Failed to collect advertising id.", e);
                } catch (GooglePlayServicesRepairableException e) {
                    thread = null;
                    if (Logger.isLoggable(Log.ERROR))
                        Logger.e(this, "Failed to collect advertising id.", e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    thread = null;
                    if (Logger.isLoggable(Log.ERROR))
                        Logger.e(this, "Failed to collect advertising id.", e);
                }
            }
        };
    }

    public Handler.Callback createCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Clearing thread here lets a later collect() start a fresh lookup, which may
                // replace these values.
                thread = null;

                @SuppressWarnings("unchecked")
				Pair<String, Boolean> result = (Pair<String, Boolean>) msg.obj;
                advertisingId = result.first;
                limitAdTracking = result.second;

                // Returning false passes the message on to Handler.handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        };
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public Boolean getLimitAdTracking() {
        return limitAdTracking;
    }

}
