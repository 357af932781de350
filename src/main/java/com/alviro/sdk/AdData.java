/*
 * Serializable description of one ad, parsed from the ad server's JSON: top-level click, text,
 * markup and browser fields, a list of tracking URLs, and an optional Banner that may carry a
 * RichMedia block. Each level has a static createFromJsonObj that reads its own keys and delegates
 * nested objects to the level below. Booleans and integers are boxed, so a missing or JSON-null
 * key stays null and can be told apart from false or 0.
 */
package com.alviro.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdData implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private static final String JSON_CLICK_URL = "click_url";
    private static final String JSON_TEXT = "text";
    private static final String JSON_HAS_BANNER = "has_banner";
    private static final String JSON_MARKUP = "markup";
    private static final String JSON_SHOULD_OPEN_IN_APP = "should_open_in_app";
    private static final String JSON_TRACKING = "tracking";
    private static final String JSON_BANNER = "banner";
    
    private String clickUrl;
    
    private String text;
    
    private Boolean hasBanner;
    
    private String markup;
    
    private Boolean shouldOpenInAppBrowser;
    
    /**
     * When built by createFromJsonObj, this is never null; it is an empty list if the JSON has no
     * tracking array.
     */
    private List<String> tracking;
    
    private Banner banner;
    
    /**
     * A missing or null boolean key gives null. A present value that JSONObject.getBoolean cannot
     * read as a boolean throws JSONException, which the caller must handle.
     */
    public static AdData createFromJsonObj(JSONObject jsonObj) throws JSONException {
        
        String clickUrl = Utils.optString(jsonObj, JSON_CLICK_URL, null);
        String text = Utils.optString(jsonObj, JSON_TEXT, null);
        Boolean hasBanner = jsonObj.isNull(JSON_HAS_BANNER) ? null : jsonObj.getBoolean(JSON_HAS_BANNER);
        String markup = Utils.optString(jsonObj, JSON_MARKUP, null);
        Boolean shouldOpenInAppBrowser = jsonObj.isNull(JSON_SHOULD_OPEN_IN_APP) ? null : jsonObj.getBoolean(JSON_SHOULD_OPEN_IN_APP);
        
        // optJSONArray yields null when the key is absent or not an array, leaving tracking empty;
        // each element is read with getString.
        JSONArray trackingArray = jsonObj.optJSONArray(JSON_TRACKING);
        List<String> tracking = new ArrayList<String>();
        if (trackingArray != null) {
            for (int i = 0; i < trackingArray.length(); i++) {
                tracking.add(trackingArray.getString(i));
            }
        }
        
        // banner stays null when the key is absent or is not a JSON object.
        JSONObject bannerObj = jsonObj.optJSONObject(JSON_BANNER);
        Banner banner = null;
        if (bannerObj != null) {
            banner = Banner.createFromJsonObj(bannerObj);
        }

        return new AdData(clickUrl, text, hasBanner, markup, shouldOpenInAppBrowser, tracking, banner);
    }
    
    public AdData(String clickUrl, String text, Boolean hasBanner, String markup, Boolean shouldOpenInAppBrowser, List<String> tracking, Banner banner) {
        this.clickUrl = clickUrl;
        this.text = text;
        this.hasBanner = hasBanner;
        this.markup = markup;
        this.shouldOpenInAppBrowser = shouldOpenInAppBrowser;
        this.tracking = tracking;
        this.banner = banner;
    }
    
    public String getClickUrl() {
        return clickUrl;
    }

    public String getText() {
        return text;
    }

    public Boolean getHasBanner() {
        return hasBanner;
    }

    public String getMarkup() {
        return markup;
    }

    public Boolean getShouldOpenInAppBrowser() {
        return shouldOpenInAppBrowser;
    }

    public List<String> getTracking() {
        return tracking;
    }

    public Banner getBanner() {
        return banner;
    }

    public static class Banner implements Serializable {
        
        private static final long serialVersionUID = 1L;

        public static final String TYPE_RICH_MEDIA = "rich_media";

        private static final String JSON_URL = "url";
        private static final String JSON_HD_URL = "hd_url";
        private static final String JSON_TYPE = "type";
        private static final String JSON_RICH_MEDIA = "rich_media";
        
        private String url;
        
        private String hd_url;
        
        private String type;
        
        private RichMedia richMedia;
        
        /**
         * Note the argument order: url, then hd_url, then type.
         */
        public static Banner createFromJsonObj(JSONObject jsonObj) throws JSONException {
            
            String url = Utils.optString(jsonObj, JSON_URL, null);
            String type = Utils.optString(jsonObj, JSON_TYPE, null);
            String hd_url = Utils.optString(jsonObj, JSON_HD_URL, null);
            
            RichMedia richMedia = null;

            JSONObject richMediaObj = jsonObj.optJSONObject(JSON_RICH_MEDIA);
            if (richMediaObj != null) {
                richMedia = RichMedia.createFromJsonObj(richMediaObj);
            }
            
            return new Banner(url, hd_url, type, richMedia);
        }
        
        /**
         * Leaves hd_url null, so getHdUrl returns null for banners built this way.
         */
        public Banner(String url, String type, RichMedia richMedia) {
            this.url = url;
            this.type = type;
            this.richMedia = richMedia;
        }
        
        public Banner(String url, String hd_url, String type, RichMedia richMedia) {
            this.url = url;
            this.hd_url = hd_url;
            this.type = type;
            this.richMedia = richMedia;
        }
        
        /**
         * Decided only by whether a rich_media object was present, not by the type string.
         */
        public boolean isRichMedia() {
            if (richMedia != null) {
                return true;
            }
            
            return false;
        }

        public static long getSerialversionuid() {
            return serialVersionUID;
        }

        public String getUrl() {
            return url;
        }
        
        public String getHdUrl() {
            return hd_url;
        }
        
        public String getType() {
            return type;
        }

        public RichMedia getRichMedia() {
            return richMedia;
        }
        
        public static class RichMedia implements Serializable {

            private static final long serialVersionUID = 1L;

            private static final String JSON_FULL_URL = "full_url";
            private static final String JSON_MARKUP = "markup";
            private static final String JSON_MRAID = "mraid";
            private static final String JSON_WIDTH = "width";
            private static final String JSON_HEIGHT = "height";
            
            private String fullUrl;

            private String markup;
            
            private Boolean mraid;
            
            private Integer width;
            
            private Integer height;
            
            /**
             * Width and height are null when missing or JSON null. Otherwise getInt converts the
             * value, so "320" and 320.7 both give 320, and a non-numeric value throws
             * JSONException.
             */
            public static RichMedia createFromJsonObj(JSONObject jsonObj) throws JSONException {
                String fullUrl = Utils.optString(jsonObj, JSON_FULL_URL, null);
                String markup = Utils.optString(jsonObj, JSON_MARKUP, null);
                Boolean mraid = jsonObj.isNull(JSON_MRAID) ? null : jsonObj.getBoolean(JSON_MRAID);
                Integer width = jsonObj.isNull(JSON_WIDTH) ? null : jsonObj.getInt(JSON_WIDTH);
                Integer height = jsonObj.isNull(JSON_HEIGHT) ? null : jsonObj.getInt(JSON_HEIGHT);
                return new RichMedia(fullUrl, markup, mraid, width, height);
            }

            public RichMedia(String fullUrl, String markup, Boolean mraid, Integer width, Integer height) {
                this.fullUrl = fullUrl;
                this.markup = markup;
                this.mraid = mraid;
                this.width = width;
                this.height = height;
            }
            
            public static long getSerialversionuid() {
                return serialVersionUID;
            }

            public String getFullUrl() {
                return fullUrl;
            }

            public String getMarkup() {
                return markup;
            }

            public Boolean getMraid() {
                return mraid;
            }

            public Integer getWidth() {
                return width;
            }

            public Integer getHeight() {
                return height;
            }

        }

    }

}
