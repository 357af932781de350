/*
 * Describes one asset of a native ad schema: its name and type, plus optional limits, image size,
 * default value, whether it may be missing and where its custom click URL lives. createFromJsonObj
 * builds one from a schema JSON entry, and NativeAd keeps a list of them, using isValid,
 * getOptional and the click-target fields to check the creative and pick click URLs. Fields are
 * set only in the constructor, and the nullable wrapper types let a field left out by the server
 * stay distinct from zero or false.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdAssetDescriptor {

    public static enum AssetType {
        TEXT("text"),
        NUMBER("number"),
        IMAGE("image"),
        VIDEO("video"),
        TARGET_URL("target_url");

        private String name;

        /**
         * Matches the wire name, not the constant name; for example "target_url" gives TARGET_URL.
         * The loop does not stop at a match, and a name that matches nothing, including null,
         * gives null rather than throwing.
         */
        public static AssetType valueForName(String name) {
            AssetType assetType = null;
            for (AssetType at : AssetType.values()) {
                if (at.getName().equals(name)) {
                    assetType = at;
                }
            }
            return assetType;
        }

        AssetType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }


    }

    private static final String JSON_NAME = "name";
    private static final String JSON_ASSET_TYPE = "asset_type";
    private static final String JSON_NOTES = "notes";
    private static final String JSON_MAX_LENGTH = "max_length";
    private static final String JSON_MIN_VALUE = "min_value";
    private static final String JSON_MAX_VALUE = "max_value";
    private static final String JSON_IMAGE_WIDTH = "image_width";
    private static final String JSON_IMAGE_HEIGHT = "image_height";
    private static final String JSON_DEFAULT_VALUE = "default_value";
    private static final String JSON_OPTIONAL = "optional";
    private static final String JSON_CUSTOM_CLICK_TARGET = "custom_click_target";
    private static final String JSON_TARGET_URL_FIELD_NAME = "target_url_field_name";


    /**
     * Only name and asset_type are required: getString throws JSONException when either is
     * missing, and NativeAd then drops the whole schema. An unknown asset_type does not throw
     * here; it gives a null type that isValid rejects later. Every other field is read with a null
     * default.
     */
    public static NativeAdAssetDescriptor createFromJsonObj(JSONObject jsonObj)
            throws JSONException {
        String name = jsonObj.getString(JSON_NAME);
        AssetType assetType = AssetType.valueForName(jsonObj.getString(JSON_ASSET_TYPE));
        String notes = Utils.optString(jsonObj, JSON_NOTES, null);
        Integer maxLength = Utils.optInteger(jsonObj, JSON_MAX_LENGTH, null);
        Integer minValue = Utils.optInteger(jsonObj, JSON_MIN_VALUE, null);
        Integer maxValue = Utils.optInteger(jsonObj, JSON_MAX_VALUE, null);
        Integer imageWidth = Utils.optInteger(jsonObj, JSON_IMAGE_WIDTH, null);
        Integer imageHeight = Utils.optInteger(jsonObj, JSON_IMAGE_HEIGHT, null);
        String defaultValue = Utils.optString(jsonObj, JSON_DEFAULT_VALUE, null);
        Boolean optional = Utils.optBoolean(jsonObj, JSON_OPTIONAL, null);
        Boolean customClickTarget = Utils.optBoolean(jsonObj, JSON_CUSTOM_CLICK_TARGET, null);
        String targetUrlFieldName = Utils.optString(jsonObj, JSON_TARGET_URL_FIELD_NAME, null);

        return new NativeAdAssetDescriptor(name, assetType, notes, maxLength, minValue, maxValue,
                imageWidth, imageHeight, defaultValue, optional, customClickTarget,
                targetUrlFieldName);
    }


    private String name;
    private AssetType assetType;
    private String notes;
    private Integer maxLength;
    private Integer minValue;
    private Integer maxValue;
    private Integer imageWidth;
    private Integer imageHeight;
    private String defaultValue;
    private Boolean optional;
    private Boolean customClickTarget;
    private String targetUrlFieldName;


    public NativeAdAssetDescriptor(String name, AssetType assetType, String notes,
            Integer maxLength, Integer minValue, Integer maxValue, Integer imageWidth,
            Integer imageHeight, String defaultValue, Boolean optional, Boolean customClickTarget,
            String targetUrlFieldName) {
        this.name = name;
        this.assetType = assetType;
        this.notes = notes;
        this.maxLength = maxLength;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.defaultValue = defaultValue;
        this.optional = optional;
        this.customClickTarget = customClickTarget;
        this.targetUrlFieldName = targetUrlFieldName;
    }

    /**
     * NativeAd.isValid checks this for every schema entry, so one failing descriptor makes the
     * whole ad invalid and the decoder rejects the response.
     */
    boolean isValid() {
        return name != null && !name.isEmpty() && assetType != null;
    }


    public String getName() {
        return name;
    }

    public AssetType getAssetType() {
        return assetType;
    }

    public String getNotes() {
        return notes;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Null means the field was absent; NativeAd treats both null and false as required, so only an
     * explicit true lets the asset be missing from the creative.
     */
    public Boolean getOptional() {
        return optional;
    }

    /**
     * Only Boolean.TRUE makes NativeAd read the creative field named by getTargetUrlFieldName;
     * null or false use the ad's default click URL.
     */
    public Boolean getCustomClickTarget() {
        return customClickTarget;
    }

    public String getTargetUrlFieldName() {
        return targetUrlFieldName;
    }

}
