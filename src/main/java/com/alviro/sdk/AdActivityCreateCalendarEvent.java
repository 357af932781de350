/*
 * Command that adds a calendar event, described by JSON in the launching intent, and closes the
 * hosting activity once the user comes back. initialize parses and schedules the event and sends
 * leave application on success. Later resumes drive the close.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.FrameLayout;

import com.alviro.sdk.AdCreativeView.Listener.Reason;

import org.json.JSONException;

class AdActivityCreateCalendarEvent implements AdActivity.Command {

	/**
	 * Intent extra key holding the event as a JSON string.
	 */
	static final String INTENT_EXTRA_CALENDAR_EVENT_JSON;

	private static String PREFIX = AdActivityCreateCalendarEvent.class
			.getCanonicalName() + '.';

	static {
		INTENT_EXTRA_CALENDAR_EVENT_JSON = PREFIX + "CalendarEventJSON";
	}

	private AdActivity activity;
	boolean initialized;

	@Override
	public boolean initialize(AdActivity activity, FrameLayout root,
			Intent intent, int communicationToken, Reason reason) {

		boolean result = false;

		this.activity = activity;

		String calendarEventJSON = intent
				.getStringExtra(INTENT_EXTRA_CALENDAR_EVENT_JSON);
		MraidCalendarEvent calendarEvent = null;
		try {
			calendarEvent = MraidCalendarEvent.createFromJson(calendarEventJSON);
		} catch (JSONException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "Invalid calendar event json.", e);
			}
		}

		result = calendarEvent != null;
		if (result) {
			// The scheduling result becomes the return value, and leave application is sent only
			// after scheduling succeeds.
			result = MraidCalendarEventScheduler.scheduleEvent(calendarEvent, activity);
		}

		if (result) {
			activity.notifyReceiver(communicationToken,
					AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
		}
		return result;
	}

	/**
	 * The first resume follows onCreate and only sets the flag. A later resume means the user came
	 * back from the calendar, so the activity finishes and AdActivity.onPause sends dismiss
	 * screen.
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
