/*
 * Runs ad loading in two stages. AdRequest fetches and decodes AdData, and then
 * AdCreativeViewLoader builds the creative view from it. This class is the callback for both
 * stages and forwards the final view, or a failure from either stage, to its own Callback. Debug
 * and HD settings pass straight through to the creative loader.
 */
package com.alviro.sdk;

import android.content.Context;

class AdLoader implements AdRequest.Callback, AdCreativeViewLoader.Callback {

    public interface Callback {
        public void onAdLoaded(AdCreativeView adCreativeView);
        public void onAdLoadFailed();
    }

    private AdRequest adRequest;
    private AdCreativeViewLoader adCreativeViewLoader;
    private Callback callback;

    public AdLoader(Context context, String server, int timeout, AdType type, AdRequest.DataSource dataSource) {
        adRequest = new AdRequest(server, timeout, dataSource, new AdDataDecoder());
        adRequest.setCallback(this);
        adCreativeViewLoader = new AdCreativeViewLoader(context, type);
        adCreativeViewLoader.setCallback(this);
    }

    /**
     * Does nothing while either stage is busy, so repeated calls never start a second request on
     * top of the first.
     */
    public void load() {
        if (!isLoading()) {
            adRequest.start();
        }
    }

    public boolean isLoading() {
        return adRequest.isRunning() || adCreativeViewLoader.isLoading();
    }

    /**
     * Both stages are stopped because the load may be in either one.
     */
    public void stopLoading() {
        adRequest.stop();
        adCreativeViewLoader.stopLoading();
    }

    @Override
    public void onAdRequestCompleted(AdRequest adRequest, Object responseData) {
        // The cast relies on the request being built with AdDataDecoder in the constructor; the
        // data may be null when the server did not answer 200.
        adCreativeViewLoader.load((AdData)responseData);
    }

    @Override
    public void onAdRequestFailed(AdRequest adRequest) {
        if (callback != null) {
            callback.onAdLoadFailed();
        }
    }

    @Override
    public void onAdCreativeViewLoaded(AdCreativeView adCreativeView) {
        if (callback != null) {
            callback.onAdLoaded(adCreativeView);
        }
    }

    @Override
    public void onAdCreativeViewLoadFailed() {
        if (callback != null) {
            callback.onAdLoadFailed();
        }
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isDebug() {
        return adCreativeViewLoader.isDebug();
    }

    public void setDebug(boolean debug) {
        adCreativeViewLoader.setDebug(debug);
    }

    public AdCreativeViewContentBuilder.HDSetting getHDSetting() {
        return adCreativeViewLoader.getHDSetting();
    }

    public void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
        adCreativeViewLoader.setHDSetting(hdSetting);
    }

}
