/*
 * Chrome client for the creative's WebView. It hands new-window requests to
 * AdCreativeView.openWebViewWindow and echoes JavaScript console output into the SDK logger at a
 * matching Android log level.
 */
package com.alviro.sdk;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AdCreativeViewWebChromeClient extends WebChromeClient {
    
    private AdCreativeView adCreativeView;
    
    public AdCreativeViewWebChromeClient(AdCreativeView adCreativeView) {
        this.adCreativeView = adCreativeView;
    }
    
    /**
     * Returning true tells the WebView that a window will be created, so openWebViewWindow is
     * expected to complete resultMsg.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Create window.");
        }
        
        adCreativeView.openWebViewWindow(resultMsg);
        
        return true;
    }
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // ERROR, DEBUG and WARNING map directly, LOG maps to INFO, and any other level, such as
        // TIP, falls back to DEBUG.
        int level;
        switch (consoleMessage.messageLevel()) {
        case ERROR:
            level = Log.ERROR;
            break;
        case DEBUG:
            level = Log.DEBUG;
            break;
        case WARNING:
            level = Log.WARN;
            break;
        case LOG:
            level = Log.INFO;
            break;
        default:
            level = Log.DEBUG;
        }
        
        // Forward JS console messages to the logger.
        if (Logger.isLoggable(level)) {
            // Produces lines such as "ERROR (ad.js:12): message".
            String msg = consoleMessage.messageLevel().toString() + " (" + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + "): " + consoleMessage.message();
            Logger.println(level, this, msg);
        }
        
        return super.onConsoleMessage(consoleMessage);
    }
    
}
