package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID expand properties. Width and height are in dp, and -1 means "not set".
 */
class MraidExpandProperties {
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";
    private static final String JSON_USE_CUSTOM_CLOSE = "useCustomClose";
    private static final String JSON_IS_MODAL = "isModal";

    private int width;
    private int height;
    private boolean useCustomClose;
    private boolean isModal;

    /**
     * A missing width or height gives -1 and a missing useCustomClose gives false. isModal is
     * read-only in MRAID, so the creative's value is ignored and the result is always modal.
     */
    public static MraidExpandProperties createFromJson(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);
        int width = Utils.optInteger(jsonObj, JSON_WIDTH, -1);
        int height = Utils.optInteger(jsonObj, JSON_HEIGHT, -1);
        boolean useCustomClose = Utils.optBoolean(jsonObj, JSON_USE_CUSTOM_CLOSE, false);
        return new MraidExpandProperties(width, height, useCustomClose, true);
    }

    public MraidExpandProperties(int width, int height, boolean useCustomClose, boolean isModal) {
        this.width = width;
        this.height = height;
        this.useCustomClose = useCustomClose;
        this.isModal = isModal;
    }

    /**
     * Copies every value of other into this object.
     */
    public void set(MraidExpandProperties other) {
        this.width = other.width;
        this.height = other.height;
        this.useCustomClose = other.useCustomClose;
        this.isModal = other.isModal;
    }

    public void setUseCustomClose(boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    public int getWidthDp() {
        return width;
    }

    public int getHeightDp() {
        return height;
    }

    public boolean isUseCustomClose() {
        return useCustomClose;
    }

    public boolean isModal() {
        return isModal;
    }

    public String toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_WIDTH, width);
        jsonObj.put(JSON_HEIGHT, height);
        jsonObj.put(JSON_USE_CUSTOM_CLOSE, useCustomClose);
        jsonObj.put(JSON_IS_MODAL, isModal);
        return jsonObj.toString();
    }
}
