/*
 * WebViewClient that tracks the creative's first load and routes later navigation. The first page
 * to finish that was not a redirect reports success to the load listener, and an error before then
 * reports failure. Both set loaded, so at most one result is reported. Before loaded, navigations
 * are loaded in place as redirects; after it, they go to AdCreativeView.openUrl on the main
 * thread.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

class AdCreativeViewWebClientAPI8 extends WebViewClient {
    
    private static final boolean DEBUG_ATTACH_WEB_INSPECTOR = false;
    private static final String WEB_INSPECTOR_SCRIPT_URL = "http://192.168.0.8:8080/target/target-script-min.js#anonymous";

    private AdCreativeView adCreativeView;
    private AdCreativeView.LoadListener loadListener;
    /**
     * Set when a navigation is loaded in place and cleared by the next page finish, so the page
     * that triggered the redirect is not reported as the loaded creative. Both flags are volatile
     * because WebView callbacks and openUrl posting may run on different threads.
     */
    private volatile boolean redirect;
    private volatile boolean loaded;
    /**
     * Bound to the looper of the thread that constructs this client; shouldOverrideUrlLoading
     * posts to it when called off the main thread.
     */
    private Handler handler;
    
    public AdCreativeViewWebClientAPI8(AdCreativeView adCreativeView) {
        this.adCreativeView = adCreativeView;
        handler = new Handler();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Page finished: " + url);
        }
        
        // Trace: page A redirects to B, so shouldOverrideUrlLoading sets redirect; A finishes and
        // only clears redirect; B finishes, the listener is told and loaded becomes true.
        if (!loaded) {
            if (!redirect) {
                if (adCreativeView.isDebug()) {
                }
                
                if (loadListener != null) {
                    loadListener.onAdCreativeViewLoad(adCreativeView);
                }
                loaded = true;
            } else {
                redirect = false;
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        
        if (Logger.isLoggable(Log.WARN)) {
            Logger.w(this, String.format(Locale.US, "Received error. errorCode: %d, description: %s, failingUrl: %s.",
                errorCode, description, failingUrl));
        }
        
        // Only report load error if we haven't already loaded.
        if (!loaded) {
            if (loadListener != null) {
                loadListener.onAdCreativeViewFailedToLoad(adCreativeView);
            }
            loaded = true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Open. url: " + url);
        }

        // Before the first load has finished, navigations are treated as redirects and loaded in place.
        if (!loaded) {
            redirect = true;
            adCreativeView._loadUrl(url);
        } else {
            Runnable action = createOpenUrlAction(url);
            // Runs openUrl directly on the main thread and otherwise posts it through the handler.
            boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
            if (onMainThread) {
                action.run();
            } else {
                handler.post(action);
            }
        }
        // Always true, so the WebView never follows a link itself; loading goes through _loadUrl
        // or openUrl.
        return true;
    }

    private Runnable createOpenUrlAction(final String url) {
        return new Runnable() {
            @Override
            public void run() {
                adCreativeView.openUrl(url);
            }
        };
    }

    public AdCreativeView.LoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(AdCreativeView.LoadListener listener) {
        this.loadListener = listener;
    }

}
