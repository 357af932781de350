/*
 * Command that supplies a new WebView for a pending window request, fetched by id from the SDK's
 * message depot, and closes the hosting activity once the user returns. It sends leave application
 * after the handoff.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.widget.FrameLayout;

import com.alviro.sdk.AdCreativeView.Listener.Reason;

class AdActivityOpenWebViewWindow implements AdActivity.Command {

	static final String INTENT_EXTRA_MESSAGE_DEPOT_ID;

	private static final String PREFIX = AdActivityOpenWebViewWindow.class
			.getCanonicalName() + '.';
	static {
		INTENT_EXTRA_MESSAGE_DEPOT_ID = PREFIX + "MessageDepotId";
	}

	private AdActivity activity;
	boolean initialized;

	@Override
	public boolean initialize(AdActivity activity, FrameLayout root,
			Intent intent, int communicationToken, Reason reason) {
		boolean result = false;

		this.activity = activity;
		// -1 means the extra is absent; initialize then returns false and AdActivity finishes.
		int id = intent.getIntExtra(INTENT_EXTRA_MESSAGE_DEPOT_ID, -1);
		result = id != -1;
		if (result) {
			// Follows the platform's new-window handshake. The message object is a
			// WebViewTransport, setWebView stores the new view in it, and sendToTarget delivers it
			// to the requesting WebView's handler. Sending before setWebView would deliver no
			// view.
			Message resultMsg = SDK.getInstance().popMessageFromDepot(id);
			WebView newWebView = new WebView(activity);
			WebViewTransport transport = (WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			activity.notifyReceiver(communicationToken,
					AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
		}
		return result;
	}

	/**
	 * The first resume sets the flag; the next one, after the user comes back, finishes the
	 * activity.
	 */
	@Override
	public void onResume() {
		if (!initialized) {
			initialized = true;
		} else {
			activity.finish();
		}
	}

	@Override
	public void onPause() {
		// nothing
	}

	@Override
	public void onBackPressed() {
		// nothing
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// nothing
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// nothing
	}

}
