/*
 * Carries a dp width and height between Java and MRAID JSON, read from an already parsed object
 * and written either as an object for nesting or as a string through toJson.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An MRAID size: width and height in dp.
 */
class MraidSize {
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";

    private int width;
    private int height;

    /**
     * Both keys are required; a missing or non-numeric one throws.
     */
    public static MraidSize createFromJsonObj(JSONObject jsonObj) throws JSONException {
        // No range check is made, so zero or negative sizes are kept as given.
        return new MraidSize(jsonObj.getInt(JSON_WIDTH), jsonObj.getInt(JSON_HEIGHT));
    }

    public MraidSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Builds a fresh object on each call, so callers may change the result freely.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_WIDTH, width);
        jsonObj.put(JSON_HEIGHT, height);
        return jsonObj;
    }

    public int getWidthDp() {
        return width;
    }

    public int getHeightDp() {
        return height;
    }
}
