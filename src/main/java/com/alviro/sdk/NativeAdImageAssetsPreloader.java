/*
 * Downloads each image asset of a NativeAd through the SDK request center and tells a Listener
 * once every download has ended. startLoading sends one GET per creative field whose schema type
 * is IMAGE and records which asset each request belongs to; each callback stores a bitmap or null
 * under that asset name, and the run ends when every request has an entry. Only one run at a time
 * is allowed: the loading flag blocks new starts until finishDownloading clears the run state.
 * Success needs every image; a rejected, failed or cancelled request cancels the rest.
 */
package com.alviro.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class NativeAdImageAssetsPreloader implements HTTPRequestCenter.Callback {

    /**
     * Created in startLoading and nulled in finishDownloading. JSON object keys are unique, so
     * each asset name maps to one request.
     */
    private Map<HTTPRequest, String> assetImagesRequests;
    /**
     * Gets one entry per ended request, null for a failed image, so its size growing toward
     * assetImagesRequests.size() tracks progress.
     */
    private Map<String, Bitmap> assetImages;
    private Listener listener;
    private NativeAd nativeAd;

    private boolean loading;
    /**
     * Set by stopLoading so that a run ending with missing images after a stop is not reported to
     * the listener.
     */
    private boolean userRequestedStopLoading;

    public NativeAdImageAssetsPreloader() {
    }

    public void startLoading(NativeAd nativeAd) {
        if (!loading) {
            this.nativeAd = nativeAd;
            assetImagesRequests = new HashMap<HTTPRequest, String>();
            assetImages = new HashMap<String, Bitmap>();
            userRequestedStopLoading = false;

            HTTPRequest request;
            // Iterates the creative's field names rather than the schema, so only image fields
            // present in the creative are downloaded; the field's string value is used as the
            // image URL.
            for (String assetName : nativeAd) {
                NativeAdAssetDescriptor assetDescriptor =
                        nativeAd.getAssetDescriptor(assetName);
                if (assetDescriptor.getAssetType()
                        .equals(NativeAdAssetDescriptor.AssetType.IMAGE)) {

                    String imageUrl = nativeAd.getString(assetName);
                    request = new HTTPRequest(HTTPRequest.Method.GET, imageUrl, null, null,
                            new ImageDecoder(),
                            5000);
                    SDK.getInstance().getRequestCenter().performRequest(request, this);
                    assetImagesRequests.put(request, assetName);
                }
            }
            loading = true;
            // No image assets, so there is nothing to wait for.
            if (assetImagesRequests.isEmpty()) {
                finishDownloading();
            }
        } else if (Logger.isLoggable(Log.WARN)) {
            Logger.w(this, "Can't start loading, because already loading images");
        }
    }

    public void stopLoading() {
        if (loading) {
            // Set before cancelling so that, if the run then ends with missing images,
            // finishDownloading skips onNativeAdImagesFailedToPreload.
            userRequestedStopLoading = true;
            cancelAllRequests();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void requestStarted(HTTPRequest request) {
        // Do nothing.
    }

    public void requestCompleted(HTTPRequest request, HTTPResponse response) {
        ImageDecoder.Result result = (ImageDecoder.Result) response.getResult();
        // A request not sent by this run gives a null name; nothing is stored for it, so it does
        // not count toward progress.
        String assetName = assetImagesRequests.get(request);

        if (assetName != null) {
            // A missing or invalid decode result is stored as null, which makes the whole run
            // fail; unlike the other callbacks, this path does not cancel the remaining requests.
            if (result != null && result.isValid()) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.d(this, "Preloaded image for '" + assetName + "' asset.");
                }
                assetImages.put(assetName, result.getBitmap());
            } else {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "Failed to preload picture for '" + assetName + "' asset.");
                }
                assetImages.put(assetName, null);
            }
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Unknown request completed.");
            }
        }

        if (allRequestFinished()) {
            finishDownloading();
        }
    }

    public void requestRejected(HTTPRequest request) {
        String assetName = assetImagesRequests.get(request);
        if (assetName != null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to preload picture for '" + assetName + "' asset.");
            }
            assetImages.put(assetName, null);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Unknown request rejected.");
            }
        }

        if (allRequestFinished()) {
            finishDownloading();
        } else {
            // With a null stored for this asset the run can no longer succeed, so any requests
            // still pending are cancelled instead of being downloaded.
            cancelAllRequests();
        }
    }

    public void requestFailed(HTTPRequest request, Exception e) {
        String assetName = assetImagesRequests.get(request);
        if (assetName != null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to preload picture for '" + assetName + "' asset.");
            }
            assetImages.put(assetName, null);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Unknown request failed.");
            }
        }

        if (allRequestFinished()) {
            finishDownloading();
        } else {
            cancelAllRequests();
        }
    }

    public void requestCancelled(HTTPRequest request) {
        String assetName = assetImagesRequests.get(request);
        if (assetName != null) {
            assetImages.put(assetName, null);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Unknown request cancelled.");
            }
        }

        if (allRequestFinished()) {
            finishDownloading();
        } else {
            cancelAllRequests();
        }
    }

    /**
     * Example: three image requests are finished once assetImages holds three names, whatever mix
     * of bitmaps and nulls they map to.
     */
    private boolean allRequestFinished() {
        return assetImages.size() == assetImagesRequests.size();
    }

    /**
     * The size check repeats allRequestFinished so that the call for a run with no images also
     * passes: zero requests and zero images leave the loop with allImagesDownloaded true, and the
     * listener gets an empty map as a success.
     */
    private void finishDownloading() {

        if (assetImages.size() == assetImagesRequests.size()) {

            boolean allImagesDownloaded = true;
            for (Map.Entry<String, Bitmap> e : assetImages.entrySet()) {
                allImagesDownloaded = allImagesDownloaded && e.getValue() != null;
            }

            if (allImagesDownloaded) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.d(this, "Finished preloading images.");
                }
                if (listener != null) {
                    listener.onNativeAdImagesPreloaded(nativeAd, assetImages);
                }
            } else {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.d(this, "Failed to preload images.");
                }
                if (!userRequestedStopLoading) {
                    if (listener != null) {
                        listener.onNativeAdImagesFailedToPreload();
                    }
                }
            }

            // State is cleared only after the listener has been called, and resetting loading lets
            // the next startLoading begin a new run.
            nativeAd = null;
            assetImagesRequests = null;
            assetImages = null;
            loading = false;
        }
    }

    private void cancelAllRequests() {
        for (HTTPRequest request : assetImagesRequests.keySet()) {
            SDK.getInstance().getRequestCenter().cancelRequest(request);
        }
    }


    public static interface Listener {

        /**
         * Native ad images were preloaded.
         *
         * @param nativeAd     native ad which images were loaded.
         * @param loadedImages bitmaps which were pre-loaded. Key is the name of the asset which
         *                     bitmap value should bind to.
         */
        void onNativeAdImagesPreloaded(NativeAd nativeAd, Map<String, Bitmap> loadedImages);

        /**
         * Images from the native ad were not be loaded due to some issue.
         */
        void onNativeAdImagesFailedToPreload();

    }


    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
