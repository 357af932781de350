/*
 * Builds one ad request as a form-encoded POST from what a DataSource supplies, passes it to the
 * SDK's shared request center, and turns the center's outcome into a call on its own Callback. The
 * httpRequest field is the running flag: startRequest sets it, and each terminal callback from the
 * center (completed, rejected, failed, cancelled) clears it, so start and stop do nothing in the
 * wrong state. Only an HTTP 200 leads to onAdRequestCompleted; a 204, any other code, a rejection
 * or a failure leads to onAdRequestFailed, and a cancellation reports nothing.
 */
package com.alviro.sdk;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class AdRequest implements HTTPRequestCenter.Callback {

    private String serverUrl;
    private int requestTimeout;
    private DataSource dataSource;
    private HTTPRequest.ResponseDecoder responseDecoder;
    private AdRequest.Callback callback;
    private HTTPRequest httpRequest;

    public AdRequest(String serverUrl, int requestTimeout, DataSource dataSource,
                     HTTPRequest.ResponseDecoder responseDecoder) {
        // Only dataSource is checked; serverUrl and responseDecoder are stored as given and used
        // as they are in prepareRequest.
        Utils.assertTrue(dataSource != null, "dataSource cannot be null.");

        this.serverUrl = serverUrl;
        this.requestTimeout = requestTimeout;
        this.dataSource = dataSource;
        this.responseDecoder = responseDecoder;
    }

    public boolean isRunning() {
        return httpRequest != null;
    }

    public void start() {
        // A second start while a request is in flight is ignored, not queued.
        if (!isRunning()) {
            if (Logger.isLoggable(Log.DEBUG))
                Logger.d(this, "Start.");
            
            startRequest();
        }
    }

    public void stop() {
        if (isRunning()) {
            if (Logger.isLoggable(Log.DEBUG))
                Logger.d(this, "Stop.");
            
            cancelRequest();
        }
    }

    private void startRequest() {
        // httpRequest is assigned before the request is handed over, so a rejection that the
        // center reports synchronously inside performRequest still finds it and clears it through
        // requestRejected.
        httpRequest = prepareRequest();

        SDK.getInstance().getRequestCenter().performRequest(httpRequest, this);
    }

    private HTTPRequest prepareRequest() {
        HTTPRequest.Method method = HTTPRequest.Method.POST;
        // serverUrl is joined with no separator, so it has to end with a slash; the token and
        // parameters are fetched from the data source again on each start.
        String url = serverUrl + "site/" + dataSource.getSiteToken(this);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        headers.put("Accept", "application/vnd.madad+json; version=3");
        AdRequestParameters params = dataSource.getAdRequestParameters(this);
        // Null values, and values whose text is empty, are dropped by convertToParametersMap
        // before encoding.
        String body = Utils.createXWWWFormUrlEncodedString(params.convertToParametersMap());

        if (Logger.isLoggable(Log.INFO))
            Logger.i(this, "Requesting new ad.");

        return new HTTPRequest(method, url, headers, body, responseDecoder, requestTimeout);
    }

    private void cancelRequest() {
        // Cancellation is asynchronous: httpRequest stays set, and isRunning stays true, until the
        // center calls requestCancelled.
        SDK.getInstance().getRequestCenter().cancelRequest(httpRequest);
    }

    @Override
    public void requestStarted(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO))
            Logger.i(this, "Ad request has started.");
    }

    @Override
    public void requestCompleted(HTTPRequest request, HTTPResponse response) {
        if (Logger.isLoggable(Log.INFO))
            Logger.i(this, "Ad request has completed.");
        
		// Cleared before the callback runs, so a callback may call start() again at once.
		httpRequest = null;
        
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            if (Logger.isLoggable(Log.INFO))
                Logger.i(this, "Ad server has sent an advertisement.");
            
            if (callback != null)
                callback.onAdRequestCompleted(this, response.getResult());
        } else if (response.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            if (Logger.isLoggable(Log.INFO))
                Logger.i(this, "Ad server has no ad to serve at the moment.");
            
            if (callback != null)
                callback.onAdRequestFailed(this);
        } else {
            if (Logger.isLoggable(Log.WARN))
                Logger.w(this, String.format(Locale.US, "Ad server responded with code %d.", response.getCode()));
            
            if (callback != null)
                callback.onAdRequestFailed(this);
        }
    }

    @Override
    public void requestRejected(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO))
            Logger.i(this, "Ad request was rejected.");
        
		httpRequest = null;
        
        if (callback != null)
            callback.onAdRequestFailed(this);
    }

    @Override
    public void requestFailed(HTTPRequest request, Exception e) {
        if (Logger.isLoggable(Log.INFO))
            Logger.i(this, "Ad request failed.");
        
        httpRequest = null;
        
        if (callback != null)
            callback.onAdRequestFailed(this);
    }

    @Override
    public void requestCancelled(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO))
            Logger.i(this, "Ad request was cancelled.");
        
		// Cancellation clears the running state without calling the callback, so stop() never
		// produces onAdRequestFailed.
		httpRequest = null;
    }

    public interface Callback {
        void onAdRequestCompleted(AdRequest request, Object decodedResult);
        void onAdRequestFailed(AdRequest request);
    }

    public interface DataSource {
        String getSiteToken(AdRequest request);
        AdRequestParameters getAdRequestParameters(AdRequest request);
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
