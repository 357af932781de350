/*
 * On Honeycomb and later, answers any request whose URL ends in "mraid.js" with the bundled
 * Mraid.SCRIPT served from memory, and lets the base client handle every other request.
 */
package com.alviro.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class AdCreativeViewWebClientAPI11 extends AdCreativeViewWebClientAPI8 {

    public AdCreativeViewWebClientAPI11(AdCreativeView adCreativeView) {
        super(adCreativeView);
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response;
        // Matches by suffix only, so any path or host ending in mraid.js gets the bundled script.
        if (url.endsWith("mraid.js")) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Injecting mraid.js");
            }
            response = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(Mraid.SCRIPT.getBytes()));
        } else {
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
    }

}
