/*
 * Turns an MRAID event's recurrence JSON into a repeat rule and writes it back out as an RRULE
 * value. createFromJSON is the only way to build one: it checks frequency and the daysInWeek
 * range, parses expires, and hands every field to the private constructor. toRRule then writes the
 * parts that are present in a fixed order. A null field means the part was not given.
 */
package com.alviro.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repeat rule of an MRAID calendar event, built from its "recurrence" object and written out as an
 * RFC 5545 RRULE.
 */
class MraidCalendarRepeatRule {
    /**
     * Keys read from the recurrence object.
     */
    private static final String JSON_FREQUENCY = "frequency";
    private static final String JSON_INTERVAL = "interval";
    private static final String JSON_EXPIRES = "expires";
    private static final String JSON_DAYS_IN_WEEK = "daysInWeek";
    private static final String JSON_DAYS_IN_MONTH = "daysInMonth";
    private static final String JSON_MONTHS_IN_YEAR = "monthsInYear";

    /**
     * The check is case-sensitive, so "Weekly" is rejected; toRRule upper-cases the accepted
     * value, so "weekly" becomes "WEEKLY".
     */
    private static final String[] FREQUENCIES = {"daily", "weekly", "monthly", "yearly"};

    /**
     * Indexed by the MRAID day number, 0 being Sunday.
     */
    private static final String[] WEEK_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private String frequency;
    /**
     * Integer rather than int, so that an absent interval (null) stays distinct from a given 0.
     */
    private Integer interval;
    private Date expires;
    private int[] daysInWeek;
    private int[] daysInMonth;
    private int[] monthsInYear;

    /**
     * "" gives null. frequency is required and must be daily, weekly, monthly or yearly; the other
     * keys are optional. expires has the format of the event's dates, such as
     * "2024-12-31T18:30+0200", and daysInWeek holds numbers 0 (Sunday) to 6. Anything else throws.
     */
    public static MraidCalendarRepeatRule createFromJSON(String json) throws JSONException {
        // A null argument would throw NullPointerException here rather than return null.
        if (json.length() == 0) {
            return null;
        }
        JSONObject jsonObj = new JSONObject(json);

        // getString throws JSONException when the key is missing, which makes frequency required.
        String frequency = jsonObj.getString(JSON_FREQUENCY);
        boolean validFrequency = false;
        for (String f : FREQUENCIES) {
            if (f.equals(frequency)) {
                validFrequency = true;
            }
        }
        if (!validFrequency) {
            throw new JSONException("Invalid recurrence.frequency: " + frequency);
        }

        Integer interval = Utils.optInteger(jsonObj, JSON_INTERVAL, null);

        Date expires = null;
        String expiresString = Utils.optString(jsonObj, JSON_EXPIRES, null);
        if (expiresString != null) {
            try {
                // The Z pattern expects a numeric offset such as -0500; the format is created per
                // call rather than shared.
                expires = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).parse(expiresString);
            } catch (ParseException pe) {
                // Wrapping the ParseException means callers handle a single exception type.
                throw new JSONException("Failed to parse recurrence.expires. " + pe.getMessage());
            }
        }

        int[] daysInWeek = readInts(jsonObj, JSON_DAYS_IN_WEEK);
        if (daysInWeek != null) {
            for (int day : daysInWeek) {
                // This check keeps WEEK_DAYS[daysInWeek[i]] in toRRule in range; a value of 7
                // throws here. daysInMonth and monthsInYear are taken as given.
                if (day < 0 || day >= WEEK_DAYS.length) {
                    throw new JSONException("Invalid recurrence.daysInWeek value: " + day);
                }
            }
        }
        int[] daysInMonth = readInts(jsonObj, JSON_DAYS_IN_MONTH);
        int[] monthsInYear = readInts(jsonObj, JSON_MONTHS_IN_YEAR);

        return new MraidCalendarRepeatRule(frequency, interval, expires, daysInWeek, daysInMonth, monthsInYear);
    }

    private static int[] readInts(JSONObject jsonObj, String name) throws JSONException {
        // optJSONArray gives null when the key is absent or not an array, so the result stays
        // null; getInt throws JSONException for an element it cannot read as a number.
        JSONArray array = jsonObj.optJSONArray(name);
        int[] result = null;
        if (array != null) {
            result = new int[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getInt(i);
            }
        }
        return result;
    }

    private MraidCalendarRepeatRule(String frequency, Integer interval, Date expires,
                                    int[] daysInWeek, int[] daysInMonth, int[] monthsInYear) {
        this.frequency = frequency;
        this.interval = interval;
        this.expires = expires;
        this.daysInWeek = daysInWeek;
        this.daysInMonth = daysInMonth;
        this.monthsInYear = monthsInYear;
    }

    /**
     * The rule as an RRULE value, for example "FREQ=WEEKLY;INTERVAL=2;UNTIL=20241231T163000Z;BYDAY=MO,WE".
     * Parts that were not given are left out; UNTIL is in UTC.
     */
    public String toRRule() {
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the upper-casing independent of the device language.
        sb.append("FREQ=").append(frequency.toUpperCase(Locale.US));
        if (interval != null) {
            sb.append(";INTERVAL=").append(interval);
        }
        if (expires != null) {
            // UNTIL is formatted in UTC, so an expiry of 09:00 at offset -0500 is written as
            // T140000Z.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            sb.append(";UNTIL=").append(utcFormat.format(expires));
        }
        // Empty arrays write nothing, just like absent ones; daysInWeek [0,6] gives
        // ";BYDAY=SU,SA".
        if (daysInWeek != null && daysInWeek.length > 0) {
            sb.append(";BYDAY=");
            for (int i = 0; i < daysInWeek.length; i++) {
                sb.append(i > 0 ? "," : "").append(WEEK_DAYS[daysInWeek[i]]);
            }
        }
        // Parts are written in a fixed order: FREQ, INTERVAL, UNTIL, BYDAY, BYMONTHDAY, BYMONTH.
        appendList(sb, "BYMONTHDAY", daysInMonth);
        appendList(sb, "BYMONTH", monthsInYear);
        return sb.toString();
    }

    /**
     * Writes a numeric list, for example BYMONTHDAY with [1,15] gives ";BYMONTHDAY=1,15"; null or
     * empty values write nothing.
     */
    private static void appendList(StringBuilder sb, String name, int[] values) {
        if (values != null && values.length > 0) {
            sb.append(';').append(name).append('=');
            for (int i = 0; i < values.length; i++) {
                sb.append(i > 0 ? "," : "").append(values[i]);
            }
        }
    }
}
