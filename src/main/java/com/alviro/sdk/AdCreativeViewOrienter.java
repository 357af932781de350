/*
 * Applies MRAID orientation properties to an activity. Any forced orientation is requested first.
 * Allowing orientation change then switches to sensor-driven orientation, and disallowing it with
 * no forced orientation locks the current one.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

class AdCreativeViewOrienter {
	private Activity activity;
	
	public AdCreativeViewOrienter(Activity activity) {
		this.activity = activity;
	}
	
	public void setOrientation(boolean allowOrientationChange, MraidForceOrientation forceOrientation) {
		switch (forceOrientation) {
			case PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
				
			case LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
				
			default:
				break;
		}
		
		// Allow true with LANDSCAPE ends on SENSOR, allow false with PORTRAIT keeps PORTRAIT, and
		// allow false with NONE locks the current orientation.
		if (allowOrientationChange) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else if (forceOrientation == MraidForceOrientation.NONE) {
			lockOnCurrentOrientation();
		}
	}
	
	private void lockOnCurrentOrientation() {
		int orientation = activity.getResources().getConfiguration().orientation;

		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
				
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
				
			default:
				// A configuration that is neither portrait nor landscape falls back to ignoring
				// the sensor.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				break;
		}
	}
}
