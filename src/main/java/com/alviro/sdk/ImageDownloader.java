/*
 * Downloads one image at a time through the SDK's request center and reports either the bitmap or
 * a failure to a listener. imageRequest marks the download in flight: downloadImage() sets it and
 * starts a GET with an ImageDecoder, and stopDownloading() cancels and clears it. The callback
 * made once in the constructor clears it when the request ends. The completed and failed callbacks
 * compare the incoming request with imageRequest, so results of a stopped download do not reach
 * the listener.
 */
package com.alviro.sdk;

import android.graphics.Bitmap;
import android.util.Log;

class ImageDownloader {

    public interface Listener {
        public void onImageDownload(ImageDownloader downloader, Bitmap bitmap);

        public void onImageFailedToDownload(ImageDownloader downloader);
    }

    /**
     * May be null; every notification checks it first.
     */
    private Listener listener;

    private HTTPRequest imageRequest;
    private HTTPRequestCenter.Callback imageRequestCallback;

    public ImageDownloader() {
        // One callback object serves every request this downloader makes.
        imageRequestCallback = createRequestCallback();
    }

    public boolean isDownloading() {
        return imageRequest != null;
    }

    public boolean downloadImage(String imageUrl) {
        // A second call while a request is pending is refused and returns false, leaving the first
        // download running.
        boolean shouldInitializeLoading = imageRequest == null;
        if (shouldInitializeLoading) {
            imageRequest = new HTTPRequest(HTTPRequest.Method.GET, imageUrl, null, null, new ImageDecoder(), 5000);
            SDK.getInstance().getRequestCenter().performRequest(imageRequest, imageRequestCallback);
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't load image, because another one is still loading.");
            }
        }
        return shouldInitializeLoading;
    }

    public void stopDownloading() {
        if (imageRequest != null) {
            SDK.getInstance().getRequestCenter().cancelRequest(imageRequest);
            // Cleared right after cancelling so a new download can start at once; any later
            // callback for the old request is then told apart by identity.
            imageRequest = null;
        }
    }

    private HTTPRequestCenter.Callback createRequestCallback() {
        return new HTTPRequestCenter.Callback() {

            @Override
            public void requestStarted(HTTPRequest request) {
            }

            @Override
            public void requestCompleted(HTTPRequest request, HTTPResponse response) {
                // A stopped download's late answer is ignored.
                if (request != imageRequest) {
                    return;
                }
                imageRequest = null;

                // The cast holds because this downloader's requests always use ImageDecoder; the
                // result is null if reading the body failed, which counts as a failure.
                ImageDecoder.Result result = (ImageDecoder.Result) response.getResult();
                // Success needs both a result and a decoded bitmap; a body that was not an image
                // arrives as a Result with a null bitmap.
                if (result != null && result.isValid()) {
                    if (listener != null) {
                        listener.onImageDownload(ImageDownloader.this, result.getBitmap());
                    }
                } else {
                    if (Logger.isLoggable(Log.WARN)) {
                        Logger.w(ImageDownloader.this, "Failed to decode picture.");
                    }
                    if (listener != null) {
                        listener.onImageFailedToDownload(ImageDownloader.this);
                    }
                }
            }

            @Override
            public void requestRejected(HTTPRequest request) {
                // Clears the pending request and reports a failure without comparing the incoming
                // request with it.
                imageRequest = null;

                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(ImageDownloader.this, "Failed to download picture.");
                }
                if (listener != null) {
                    listener.onImageFailedToDownload(ImageDownloader.this);
                }
            }

            @Override
            public void requestFailed(HTTPRequest request, Exception exception) {
                if (request != imageRequest) {
                    return;
                }
                imageRequest = null;

                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(ImageDownloader.this, "Failed to download picture.");
                }
                if (listener != null) {
                    listener.onImageFailedToDownload(ImageDownloader.this);
                }
            }

            // A cancellation does not notify the listener; only success and failure do. It clears
            // only its own request, not one started after the stop.
            @Override
            public void requestCancelled(HTTPRequest request) {
                if (request == imageRequest) {
                    imageRequest = null;
                }

                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(ImageDownloader.this, "Download cancelled.");
                }
            }
        };
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
