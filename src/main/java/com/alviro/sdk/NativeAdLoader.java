/*
 * Loads a native ad in two stages: an AdRequest fetches and decodes the ad with
 * NativeAdDataDecoder, then NativeAdImageAssetsPreloader downloads its image assets. The listener
 * gets onAdLoad only after the images are attached with setPreloadedImages, while a failed request
 * or a failed preload both end in onAdFailedToLoad.
 */
package com.alviro.sdk;

import android.graphics.Bitmap;

import java.util.Map;

class NativeAdLoader {

    private AdRequest adRequest;
    private NativeAdLoadListener listener;
    private NativeAdImageAssetsPreloader imageAssetsPreloader;


    public NativeAdLoader(String serverUrl, int requestTimeout, AdRequest.DataSource dataSource) {
        adRequest = new AdRequest(serverUrl, requestTimeout, dataSource, new NativeAdDataDecoder());
        adRequest.setCallback(createAdRequestCallback());

        imageAssetsPreloader = new NativeAdImageAssetsPreloader();
        imageAssetsPreloader.setListener(createImageAssetsPreloaderListener());
    }


    /**
     * True during either stage, so startLoading cannot send a new request while images of the
     * previous ad are still downloading.
     */
    public boolean isLoading() {
        return adRequest.isRunning() || imageAssetsPreloader.isLoading();
    }

    public void startLoading() {
        if (!isLoading()) {
            adRequest.start();
        }
    }

    /**
     * Stops both stages, as either may be running; a preload stopped this way does not report a
     * failure to the listener.
     */
    public void stopLoading() {
        adRequest.stop();
        imageAssetsPreloader.stopLoading();
    }


    private AdRequest.Callback createAdRequestCallback() {
        return new AdRequest.Callback() {
            @Override
            public void onAdRequestCompleted(AdRequest adRequest, Object response) {
                NativeAd nativeAd = (NativeAd) response;
                // The ad is handed on without calling the listener; onAdLoad waits for the
                // preloader's callback below.
                imageAssetsPreloader.startLoading(nativeAd);
            }

            @Override
            public void onAdRequestFailed(AdRequest adRequest) {
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }
        };
    }

    private NativeAdImageAssetsPreloader.Listener createImageAssetsPreloaderListener() {
        return new NativeAdImageAssetsPreloader.Listener() {

            @Override
            public void onNativeAdImagesPreloaded(NativeAd nativeAd, Map<String, Bitmap> images) {
                nativeAd.setPreloadedImages(images);
                if (listener != null) {
                    listener.onAdLoad(nativeAd);
                }
            }

            @Override
            public void onNativeAdImagesFailedToPreload() {
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }
        };
    }


    public NativeAdLoadListener getListener() {
        return listener;
    }

    public void setListener(NativeAdLoadListener listener) {
        this.listener = listener;
    }
}
