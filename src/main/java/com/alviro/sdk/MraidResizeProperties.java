/*
 * Parses a creative's MRAID resize request into an object, keeps it for later reads and writes it
 * back under the same keys. Instances come only from createFromJson, because the constructor is
 * private, so customClosePosition is never null. set then overwrites a held instance with a newer
 * request. The nested enum maps each MRAID close position name to a Gravity value.
 */
package com.alviro.sdk;

import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID resize properties. Width, height and the offsets are in dp.
 */
class MraidResizeProperties {
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";
    private static final String JSON_OFFSET_X = "offsetX";
    private static final String JSON_OFFSET_Y = "offsetY";
    private static final String JSON_CUSTOM_CLOSE_POSITION = "customClosePosition";
    private static final String JSON_ALLOW_OFFSCREEN = "allowOffscreen";

    /**
     * Where the close button sits, under its MRAID name, with the matching Gravity.
     */
    public enum CustomClosePosition {
        /**
         * LEFT and RIGHT are absolute gravities, so these positions do not flip in right-to-left
         * layouts.
         */
        TOP_LEFT("top-left", Gravity.TOP | Gravity.LEFT),
        TOP_CENTER("top-center", Gravity.TOP | Gravity.CENTER_HORIZONTAL),
        TOP_RIGHT("top-right", Gravity.TOP | Gravity.RIGHT),
        CENTER("center", Gravity.CENTER),
        BOTTOM_LEFT("bottom-left", Gravity.BOTTOM | Gravity.LEFT),
        BOTTOM_CENTER("bottom-center", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
        BOTTOM_RIGHT("bottom-right", Gravity.BOTTOM | Gravity.RIGHT);

        private String name;
        private int gravity;

        /**
         * Returns null for an unknown name.
         */
        public static CustomClosePosition valueForName(String name) {
            // The loop does not stop at a match; since the seven names are distinct, at most one
            // constant matches, so the result is still that one.
            CustomClosePosition result = null;
            for (CustomClosePosition p : values()) {
                // The match is case-sensitive, so "Top-Right" gives null.
                if (p.getName().equals(name)) {
                    result = p;
                }
            }
            return result;
        }

        CustomClosePosition(String name, int gravity) {
            this.name = name;
            this.gravity = gravity;
        }

        public String getName() {
            return name;
        }

        public int getGravity() {
            return gravity;
        }
    }

    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private CustomClosePosition customClosePosition;
    private boolean allowOffscreen;

    /**
     * width, height, offsetX and offsetY are required. A missing customClosePosition gives
     * top-right and a missing allowOffscreen gives true. An unknown customClosePosition throws.
     */
    public static MraidResizeProperties createFromJson(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);
        // The four required values are read first, so a request missing any of them throws before
        // the close position is checked. Offsets may be negative, and no range check is made on
        // any of the four.
        int width = jsonObj.getInt(JSON_WIDTH);
        int height = jsonObj.getInt(JSON_HEIGHT);
        int offsetX = jsonObj.getInt(JSON_OFFSET_X);
        int offsetY = jsonObj.getInt(JSON_OFFSET_Y);
        // With no customClosePosition the default goes through the same lookup and gives
        // TOP_RIGHT.
        String positionName = Utils.optString(jsonObj, JSON_CUSTOM_CLOSE_POSITION, CustomClosePosition.TOP_RIGHT.getName());
        CustomClosePosition customClosePosition = CustomClosePosition.valueForName(positionName);
        if (customClosePosition == null) {
            throw new JSONException("Invalid customClosePosition: " + positionName);
        }
        boolean allowOffscreen = Utils.optBoolean(jsonObj, JSON_ALLOW_OFFSCREEN, true);
        return new MraidResizeProperties(width, height, offsetX, offsetY, customClosePosition, allowOffscreen);
    }

    /**
     * Takes the values as given; only createFromJson checks them, and it checks only that the
     * close position is known.
     */
    private MraidResizeProperties(int width, int height, int offsetX, int offsetY,
                                  CustomClosePosition customClosePosition, boolean allowOffscreen) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.customClosePosition = customClosePosition;
        this.allowOffscreen = allowOffscreen;
    }

    /**
     * Copies every value of other into this object.
     */
    public void set(MraidResizeProperties other) {
        this.width = other.width;
        this.height = other.height;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.customClosePosition = other.customClosePosition;
        this.allowOffscreen = other.allowOffscreen;
    }

    /**
     * Writes all six keys, including the defaults that were filled in, so the output no longer
     * shows which keys the creative left out.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_WIDTH, width);
        jsonObj.put(JSON_HEIGHT, height);
        jsonObj.put(JSON_OFFSET_X, offsetX);
        jsonObj.put(JSON_OFFSET_Y, offsetY);
        // Writes the MRAID name, such as "top-right", so the output parses back through
        // createFromJson to the same position.
        jsonObj.put(JSON_CUSTOM_CLOSE_POSITION, customClosePosition.getName());
        jsonObj.put(JSON_ALLOW_OFFSCREEN, allowOffscreen);
        return jsonObj.toString();
    }

    public int getOffsetXDp() {
        return offsetX;
    }

    public int getOffsetYDp() {
        return offsetY;
    }

    public int getWidthDp() {
        return width;
    }

    public int getHeightDp() {
        return height;
    }

    public boolean isAllowOffscreen() {
        return allowOffscreen;
    }

    public CustomClosePosition getCustomClosePosition() {
        return customClosePosition;
    }
}
