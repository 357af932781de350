package com.alviro.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

/**
 * Hands MRAID calendar events to the system calendar's insert screen, where the user saves them.
 */
class MraidCalendarEventScheduler {

    /**
     * The calendar provider's insert screen exists from API 14.
     */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Starts the calendar's insert screen filled from the event. Returns true once it is started,
     * false when no activity takes it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean scheduleEvent(MraidCalendarEvent event, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, event.getDescription());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getSummary());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStart().getTime());
        if (event.getEnd() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEnd().getTime());
        }
        // MRAID transparency: "transparent" shows the time as free, "opaque" as busy; anything
        // else leaves the calendar's default.
        if ("transparent".equals(event.getTransparency())) {
            intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        } else if ("opaque".equals(event.getTransparency())) {
            intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        }
        MraidCalendarRepeatRule repeatRule = event.getCalendarRepeatRule();
        if (repeatRule != null) {
            intent.putExtra(CalendarContract.Events.RRULE, repeatRule.toRRule());
        }

        boolean result = false;
        try {
            activity.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(MraidCalendarEventScheduler.class, "Failed to schedule calendar event. No calendar activity.", e);
            }
        }
        return result;
    }
}
