package com.alviro.sdk;

/**
 * Hands the content of an ad creative to the WebView of its AdCreativeView.
 */
interface AdCreativeViewContentLoader {

    /**
     * Loads the given html; relative references in it resolve against baseUrl.
     */
    void loadFromHtml(String baseUrl, String html);

    void loadFromUrl(String url);

    /**
     * Stops a load this loader started, when it has one of its own.
     */
    void stopLoading();
}
