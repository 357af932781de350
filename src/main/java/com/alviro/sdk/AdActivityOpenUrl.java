/*
 * Command that opens a URL taken from the launching intent through Utils.openUrl and closes the
 * hosting activity when the user returns. Leave application is sent only when opening succeeds; a
 * failure makes AdActivity finish at once.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import com.alviro.sdk.AdCreativeView.Listener.Reason;

class AdActivityOpenUrl implements AdActivity.Command {

	static final String INTENT_EXTRA_URL;

	private static final String PREFIX = AdActivityOpenUrl.class
			.getCanonicalName() + '.';
	static {
		INTENT_EXTRA_URL = PREFIX + "Url";
	}

	private AdActivity activity;
	boolean initialized;

	@Override
	public boolean initialize(AdActivity activity, FrameLayout root,
			Intent intent, int communicationToken, Reason reason) {
		boolean result = false;

		this.activity = activity;
		String url = intent.getStringExtra(INTENT_EXTRA_URL);
		// This result decides whether the activity stays open; false leads onCreate to finish it.
		result = Utils.openUrl(activity, url);

		if (result) {
			activity.notifyReceiver(communicationToken,
					AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
		}
		return result;
	}

	/**
	 * The first resume only sets the flag; the resume after returning from the opened URL finishes
	 * the activity.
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
