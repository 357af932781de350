/*
 * Holds the values sent with an ad request and flattens them into a map from name to string for
 * form encoding. Each field carries a RequestInfo annotation that gives its wire name.
 * convertToParametersMap reads every declared field by reflection, skips null values and values
 * whose toString is empty, and stores toString for the rest, so a Boolean becomes "true" or
 * "false" and an Integer becomes its decimal digits.
 */
package com.alviro.sdk;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

class AdRequestParameters {

    @RequestInfo(name = "ua")
    public String userAgent;
    @RequestInfo(name = "device_width")
    public Integer deviceWidth;
    @RequestInfo(name = "device_height")
    public Integer deviceHeight;
    @RequestInfo(name = "udid_sha1")
    public String udidSha1;
    @RequestInfo(name = "udid_md5")
    public String udidMd5;
    @RequestInfo(name = "android_advertising_id")
    public String advertisingId;
    @RequestInfo(name = "android_limit_ad_tracking")
    public Boolean limitAdTracking;
    @RequestInfo(name = "ip")
    public String ip;
    @RequestInfo(name = "lat")
    public String lattitude;
    @RequestInfo(name = "lng")
    public String longtitude;
    @RequestInfo(name = "app_name")
    public String appName;
    @RequestInfo(name = "app_version")
    public String appVersion;
    @RequestInfo(name = "orientation")
    public String deviceOrientation;
    @RequestInfo(name = "device_lng")
    public String deviceLanguage;
    @RequestInfo(name = "format")
    public String format;
    @RequestInfo(name = "requester")
    public String requester;
    @RequestInfo(name = "debug")
    public Boolean debug;
    @RequestInfo(name = "trace")
    public Boolean trace;
    @RequestInfo(name = "app")
    public Boolean app;
    @RequestInfo(name = "mraid")
    public Boolean mraid;
    @RequestInfo(name = "banner_type")
    public String bannerType;
    @RequestInfo(name = "version")
    public String version;
    @RequestInfo(name = "android_api")
    public Integer androidApi;

    public Map<String, String> convertToParametersMap() {
        // A HashMap, so the order of the encoded parameters is unspecified.
        Map<String, String> parametersMap = new HashMap<String, String>();

        // getDeclaredFields covers every field of this class, so any new field must carry a
        // RequestInfo annotation or the whole conversion fails below.
        for (Field field : getClass().getDeclaredFields()) {
            RequestInfo requestInfoAnnotation = field.getAnnotation(RequestInfo.class);
            if (requestInfoAnnotation != null) {
                String name = requestInfoAnnotation.name();
                Object valueObject;
                try {
                    // The fields are public, so the read needs no setAccessible; both checked
                    // exceptions are rethrown unchecked, with the field name in the message.
                    valueObject = field.get(this);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(String.format("Failed to get value of a field %s.", field.getName()), e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(String.format("Failed to access field %s.", field.getName()), e);
                }

                if (valueObject != null) {
                    String value = valueObject.toString();
                    // For example, an empty appName is left out entirely, while a Boolean false is
                    // kept as "false".
                    if (value.length() != 0) {
                        parametersMap.put(name, valueObject.toString());
                    }
                }
            } else {
                // A field without the annotation stops the conversion instead of being skipped.
                throw new RuntimeException(String.format("Field %s is missing RequestInfo annotation.", field.getName()));
            }
        }

        return parametersMap;
    }
}
