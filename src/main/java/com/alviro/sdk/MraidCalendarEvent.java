/*
 * Turns MRAID-style calendar event JSON text into a value object that exposes its fields only
 * through getters. createFromJson reads and converts each field, then passes them all to the
 * constructor. Failures to parse the id or either date are rethrown as JSONException, so callers
 * handle a single exception type for bad input.
 */
package com.alviro.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class MraidCalendarEvent {

    /**
     * Required keys are description and start, because getString throws JSONException when either
     * is absent. Optional keys are read through Utils.optString with "" as the fallback. The
     * exceptions are id and end, which use null so their absence can be tested.
     */
    public static MraidCalendarEvent createFromJson(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);

        Long id = null;
        String idString = Utils.optString(jsonObj, JSON_ID, null);
        if (idString != null) {
            try {
                // The id is read as a string, not a JSON number; text that is not a valid long,
                // such as "12a", fails Long.valueOf and is reported as a JSONException naming
                // calendarEvent.id.
                id = Long.valueOf(idString);
            } catch (NumberFormatException e) {
                throw new JSONException("Failed to parse calendarEvent.id. " + e.getMessage());
            }
        }

        String description = jsonObj.getString(JSON_DESCRIPTION);

        String location = Utils.optString(jsonObj, JSON_LOCATION, "");

        String summary = Utils.optString(jsonObj, JSON_SUMMARY, "");

        Date start = null;
        try {
            // The pattern expects year-month-day, a literal T, hours and minutes, and then a
            // numeric zone offset such as +0000 or -0500; it has no seconds field.
            start = SIMPLE_DATE_FORMAT.parse(jsonObj.getString(JSON_START));
        } catch (ParseException pe) {
            throw new JSONException("Failed to parse calendarEvent.start. " + pe.getMessage());
        }

        Date end = null;
        try {
            // The lookup sits inside the try, so only an end that is present but unparsable fails;
            // a missing one leaves end null.
            String endDate = Utils.optString(jsonObj, JSON_END, null);
            if (endDate != null) {
                end = SIMPLE_DATE_FORMAT.parse(endDate);
            }
        } catch (ParseException pe) {
            throw new JSONException("Failed to parse calendarEvent.end: " + pe.getMessage());
        }

        String status = Utils.optString(jsonObj, JSON_STATUS, "");

        // Transparency is read from the "freebusy" key, and the repeat rule below from
        // "recurrence".
        String transparency = Utils.optString(jsonObj, JSON_TRANSPARENCY, "");

        // The recurrence value is passed on as text, "" when absent, and whatever
        // MraidCalendarRepeatRule.createFromJSON returns is stored as given.
        MraidCalendarRepeatRule calendarRepeatRule = MraidCalendarRepeatRule.createFromJSON(Utils.optString(jsonObj, JSON_CALENDAR_REPEAT_RULE, ""));

        String reminder = Utils.optString(jsonObj, JSON_REMINDER, "");

        return new MraidCalendarEvent(id,
                description,
                location,
                summary,
                start,
                end,
                status,
                transparency,
                calendarRepeatRule,
                reminder);
    }

    public MraidCalendarEvent(Long id,
                              String description,
                              String location,
                              String summary,
                              Date start,
                              Date end,
                              String status,
                              String transparency,
                              MraidCalendarRepeatRule calendarRepeatRule,
                              String reminder) {
        this.id = id;
        this.description = description;
        this.location = location;
        this.summary = summary;
        this.start = start;
        this.end = end;
        this.status = status;
        this.transparency = transparency;
        this.calendarRepeatRule = calendarRepeatRule;
        this.reminder = reminder;
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getSummary() {
        return summary;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getStatus() {
        return status;
    }

    public String getTransparency() {
        return transparency;
    }

    public MraidCalendarRepeatRule getCalendarRepeatRule() {
        return calendarRepeatRule;
    }

    public String getReminder() {
        return reminder;
    }

    /**
     * Shared by every call; Locale.US keeps number parsing independent of the device locale.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    private static final String JSON_ID = "id";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_LOCATION = "location";
    private static final String JSON_SUMMARY = "summary";
    private static final String JSON_START = "start";
    private static final String JSON_END = "end";
    private static final String JSON_STATUS = "status";
    private static final String JSON_TRANSPARENCY = "freebusy";
    private static final String JSON_CALENDAR_REPEAT_RULE = "recurrence";
    private static final String JSON_REMINDER = "reminder";

    private Long id;
    private String description;
    private String location;
    private String summary;
    private Date start;
    private Date end;
    private String status;
    private String transparency;
    private MraidCalendarRepeatRule calendarRepeatRule;
    private String reminder;

}
