/*
 * Holds the two MRAID orientation values, read from a creative's JSON by createFromJson and
 * written back by toJson under the same keys, so toJson output fed to createFromJson gives equal
 * values. set lets a caller overwrite one long-lived instance in place instead of swapping
 * references.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID orientation properties.
 */
class MraidOrientationProperties {
    private static final String JSON_ALLOW_ORIENTATION_CHANGE = "allowOrientationChange";
    private static final String JSON_FORCE_ORIENTATION = "forceOrientation";

    private boolean allowOrientationChange;
    private MraidForceOrientation forceOrientation;

    /**
     * A missing allowOrientationChange gives true and a missing forceOrientation gives none. An
     * unknown forceOrientation name throws.
     */
    public static MraidOrientationProperties createFromJson(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);
        boolean allowOrientationChange = Utils.optBoolean(jsonObj, JSON_ALLOW_ORIENTATION_CHANGE, true);
        String forceOrientationName = Utils.optString(jsonObj, JSON_FORCE_ORIENTATION, MraidForceOrientation.NONE.getName());
        // The lookup is exact and case-sensitive, so "Portrait" gives null and the check below
        // throws.
        MraidForceOrientation forceOrientation = MraidForceOrientation.valueForName(forceOrientationName);
        if (forceOrientation == null) {
            throw new JSONException("Invalid forceOrientation: " + forceOrientationName);
        }
        return new MraidOrientationProperties(allowOrientationChange, forceOrientation);
    }

    /**
     * There is no null check here; toJson calls forceOrientation.getName(), so it needs a non-null
     * value.
     */
    public MraidOrientationProperties(boolean allowOrientationChange, MraidForceOrientation forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
    }

    /**
     * Copies every value of other into this object.
     */
    public void set(MraidOrientationProperties other) {
        // Both values are a boolean and an enum constant, so the copy shares nothing mutable with
        // other.
        this.allowOrientationChange = other.allowOrientationChange;
        this.forceOrientation = other.forceOrientation;
    }

    public boolean isAllowOrientationChange() {
        return allowOrientationChange;
    }

    public MraidForceOrientation getForceOrientation() {
        return forceOrientation;
    }

    public String toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_ALLOW_ORIENTATION_CHANGE, allowOrientationChange);
        // Writes the MRAID name, not the enum constant name, so LANDSCAPE is stored as
        // "landscape".
        jsonObj.put(JSON_FORCE_ORIENTATION, forceOrientation.getName());
        return jsonObj.toString();
    }
}
