/*
 * Carries a dp rectangle between Java and MRAID JSON. createFromJsonObj reads one from an already
 * parsed object, and toJsonObject builds one that a caller can nest inside a larger JSON message
 * or turn into a string through toJson.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An MRAID position: x, y, width and height, all in dp.
 */
class MraidPosition {
    private static final String JSON_X = "x";
    private static final String JSON_Y = "y";
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";

    /**
     * x and y have no getters; they leave the object only through toJson and toJsonObject.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * All four keys are required; a missing or non-numeric one throws.
     */
    public static MraidPosition createFromJsonObj(JSONObject jsonObj) throws JSONException {
        // org.json's getInt truncates a fractional number, so an x of 10.7 is read as 10.
        return new MraidPosition(jsonObj.getInt(JSON_X),
                jsonObj.getInt(JSON_Y),
                jsonObj.getInt(JSON_WIDTH),
                jsonObj.getInt(JSON_HEIGHT));
    }

    public MraidPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_X, x);
        jsonObj.put(JSON_Y, y);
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
