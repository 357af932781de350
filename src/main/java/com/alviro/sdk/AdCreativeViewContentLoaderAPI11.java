package com.alviro.sdk;

import android.util.Log;

/**
 * The android API 11 and above implementation of the AdCreativeViewContentLoader.
 *
 */
class AdCreativeViewContentLoaderAPI11 implements AdCreativeViewContentLoader {
    
    private AdCreativeView adCreativeView;

    /**
     * Constructor.
     * @param adCreativeView The instance of AdCreativeView from which methods at load content 
     * are called.
     */
    public AdCreativeViewContentLoaderAPI11(AdCreativeView adCreativeView){
        this.adCreativeView = adCreativeView;
    }
    
    @Override
    public void loadFromHtml(String baseUrl, String html) {
        if(Logger.isLoggable(Log.VERBOSE)){
            Logger.v(this, "Ad html: " + html);
        }
        // The base URL lets relative references such as mraid.js resolve against the ad server URL.
        this.adCreativeView._loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    public void loadFromUrl(String url) {
        this.adCreativeView._loadUrl(url);
    }

    /**
     * Does nothing. Any page load already in progress keeps running.
     */
    @Override
    public void stopLoading() {
    }

}
