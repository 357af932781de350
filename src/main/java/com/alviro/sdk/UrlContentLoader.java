/*
 * Fetches a URL's body as text through the SDK's shared request center and reports the result to
 * one optional callback. load builds a GET request that names this object as both its response
 * decoder and its request-center callback, so decode turns the body into a string and the request*
 * methods route the outcome. The request field marks a load in flight. Cancellation only logs at
 * debug level and never notifies the callback.
 */
package com.alviro.sdk;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Simple utility class for loading textual url contents.
 */
class UrlContentLoader implements HTTPRequest.ResponseDecoder, HTTPRequestCenter.Callback {
	public interface Callback {
		public void onUrlLoaded(String url, String content);
		public void onUrlFailedToLoad(String url);
	}

	private static final int REQUEST_TIMEOUT = 5000;

	private HTTPRequest request;
	private Callback callback;

	public UrlContentLoader() {
		super();
	}

	/**
	 * True while a load is in flight; every end of a load clears request.
	 */
	public boolean isLoading() {
		return this.request != null;
	}

	public void load(final String url) {
		// A non-null request is what isLoading reports until one of the request* callbacks clears
		// it.
		this.request = new HTTPRequest(HTTPRequest.Method.GET, url, null, null, this, REQUEST_TIMEOUT);
		SDK.getInstance().getRequestCenter().performRequest(request, this);
	}

	public void stopLoading() {
		if (this.request != null) {
			// This only asks the center to cancel; the field stays set until requestCancelled
			// arrives for this same request.
			SDK.getInstance().getRequestCenter().cancelRequest(request);
		}
	}

	//
	// HTTPRequestCenter.Callback implementation.
	//
	@Override
	public void requestStarted(final HTTPRequest request) {
	}

	@Override
	public void requestCompleted(final HTTPRequest request, final HTTPResponse response) {
		// Cleared before notifying, so a callback that starts a new load keeps its new request
		// instead of having it wiped afterward.
		this.request = null;
		// If request was successful.
		if (response.getCode() == HttpURLConnection.HTTP_OK) {
			// The cast holds because decode returns the String from Utils.readInputStream.
			String content = (String)response.getResult();
			// With no callback set, the loaded content is dropped.
			if (this.callback != null) {
				this.callback.onUrlLoaded(request.getUrl(), content);
			}
		} else { // If failed.
			// Any code other than 200, such as 204 or 404, lands here and is reported as a
			// failure.
			if (Logger.isLoggable(Log.WARN)) {
				final String msg = String.format(Locale.US, "Failed to load url: %s. Server responded with code %d.", request.getUrl(), response.getCode());
				Logger.w(this, msg);
			}

			if (this.callback != null) {
				this.callback.onUrlFailedToLoad(request.getUrl());
			}
		}
	}

	@Override
	public void requestRejected(final HTTPRequest request) {
		this.request = null;
		if (Logger.isLoggable(Log.WARN)) {
			final String msg = String.format(Locale.US, "Failed to load url: %s. Request rejected.", request.getUrl());
			Logger.w(this, msg);
		}

		if (this.callback != null) {
			this.callback.onUrlFailedToLoad(request.getUrl());
		}
	}

	@Override
	public void requestFailed(final HTTPRequest request, final java.lang.Exception exception) {
		// The exception is passed to the logger only when WARN logging is enabled.
		this.request = null;
		if (Logger.isLoggable(Log.WARN)) {
			final String msg = String.format(Locale.US, "Failed to load url: %s.", request.getUrl());
			Logger.w(this, msg, exception);
		}

		if (this.callback != null) {
			this.callback.onUrlFailedToLoad(request.getUrl());
		}
	}

	@Override
	public void requestCancelled(final HTTPRequest request) {
		// A load started after the stop keeps its request.
		if (this.request == request) {
			this.request = null;
		}
		// No callback method is called here, unlike the other three end paths.
		if (Logger.isLoggable(Log.DEBUG)) {
			final String msg = String.format(Locale.US, "Failed to load url: %s. Request cancelled.", request.getUrl());
			Logger.d(this, msg);
		}
	}
	
	//
	// ResponseDecoder implementation.
	//
	@Override
	public Object decode(final URL url, final int responseCode, final Map<String, java.util.List<String>> headerFields, final InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
		// Reads the whole stream as one UTF-8 string whatever responseCode is, so error bodies are
		// decoded too.
		return Utils.readInputStream(inStream);
	}

	public Callback getCallback() {
		return this.callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
