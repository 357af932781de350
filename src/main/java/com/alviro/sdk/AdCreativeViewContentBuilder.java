/*
 * Turns the server's ad model into displayable content: either a URL to load directly, for MRAID
 * rich media, or an HTML page built from the templates for markup, text and image ads. build
 * chooses a single ad type in a fixed order of priority and delegates to one create method. Each
 * create method returns null and logs a warning when its required fields are missing, so callers
 * must handle a null result. Values placed in the templates are escaped by kind: HTML encoding for
 * text and attribute values, and JavaScript escaping for the click URL inside mraid.open.
 */
package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Builds displayable content based on the ad model received from the ad server backend.
 *
 * Supports content from ad type:
 * - image, HD image
 * - text
 * - markup
 * - mraid
 */
class AdCreativeViewContentBuilder {

    /**
     * Builds displayable content based on the ad model received from the ad server backend.
     * 
     * @param adData The AdServer ad model used to create content from.
     * @param hdSetting Whether to force the HD or LD image, or choose by screen density.
     * @return The built content or null if the content could not be created.
     */
    public Result build(AdData adData, Context context, HDSetting hdSetting){
        Result result = null;
        boolean isMarkupAd = false;
        boolean isBannerAd = false;
        boolean isRichMediaAd = false;
        
        // Markup counts only when it is non-null and non-empty; a banner counts only when the
        // hasBanner flag is true and a banner object exists.
        isMarkupAd = adData.getMarkup() != null && adData.getMarkup().length() > 0;
        isBannerAd = adData.getHasBanner() != null && adData.getHasBanner() && adData.getBanner() != null;
        
        // Rich media needs a banner of type rich_media with rich media data attached.
        isRichMediaAd = isBannerAd ? isBannerAd && adData.getBanner().getType().equals("rich_media") && adData.getBanner().getRichMedia() != null : false;

        // Priority order: MRAID with a full URL, then markup, then text when there is no banner,
        // then image. Example: a rich_media banner whose mraid flag is false, with no markup,
        // falls through to the image branch and uses the banner's URLs.
        if(isRichMediaAd && adData.getBanner().getRichMedia().getMraid() != null && adData.getBanner().getRichMedia().getMraid() == true && adData.getBanner().getRichMedia().getFullUrl() != null){
            result = this.createMraidAdContent(adData.getBanner().getRichMedia().getFullUrl());
        } else if(isMarkupAd){
            result = createMarkupAdContent(adData.getMarkup());
        } else if(!isBannerAd){
            // text ad
            result = createTextAdContent(adData.getText(), adData.getClickUrl(), adData.getTracking());
        } else {
            // image ad
            boolean useHdAd = false;
            // A null setting or AUTO chooses by screen density.
            if(hdSetting != null && hdSetting.equals(HDSetting.FORCE_HD)){
                useHdAd = true;
            } else if(hdSetting != null && hdSetting.equals(HDSetting.FORCE_LD)){
                useHdAd = false;   
            } else {
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                // DENSITY_MEDIUM is 160 dpi, so a 240 dpi screen uses the HD image and a 160 dpi
                // screen does not.
                if(metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM){
                    // Devices with density > DisplayMetrics.DENSITY_MEDIUM use the HD ad.
                    useHdAd = true;
                }
            }

            // HD is only a preference; without an HD URL the standard banner URL is used.
            if(useHdAd && adData.getBanner().getHdUrl() != null){
                result = createImageAdContent(adData.getBanner().getHdUrl(), adData.getClickUrl(), adData.getTracking());
            } else {
                result = createImageAdContent(adData.getBanner().getUrl(), adData.getClickUrl(), adData.getTracking());
            }
        }
        // Null when the chosen create method could not build content.
        return result;
    }
    
    private Result createMarkupAdContent(String markup){
        if(Logger.isLoggable(Log.VERBOSE)){
            Logger.v(this, "Creating markup ad content.");
        }
        Result result = null;
        boolean markupAdCreatable = false;
                
        // An empty string fails this check just like null.
        if(markup != null && markup.length() > 0){
            markupAdCreatable = true;
        }                
        if(markupAdCreatable){
            // The markup is inserted without escaping, and as an argument, so any % in it is not
            // read as a format code.
            result = new Result(ContentType.HTML, String.format(Locale.US, AdCreativeContentTemplates.MARKUP_AD_TEMPLATE, markup));
        } else {
            if(Logger.isLoggable(Log.WARN)){
                Logger.w(this, "Failed to create markup ad content. markup is missing.");
            }
        }
        return result;
    }
    
    private Result createTextAdContent(String text, String clickUrl, List<String> trackingUrls){
        if(Logger.isLoggable(Log.VERBOSE)){
            Logger.v(this, "Creating text ad content.");
        }
        Result result = null;
        boolean textAdCreatable = false;
                
        // Both values are required; tracking URLs are optional, since a null list yields an empty
        // string.
        if(text != null && clickUrl != null){
            textAdCreatable = true;
        }
                
        if(textAdCreatable){
            String trackingHtml = this.createTrackingHtml(trackingUrls);
            // The click URL is escaped for the JavaScript string in mraid.open, while the ad text
            // is HTML-encoded so any tags in it show as literal text.
            result = new Result(ContentType.HTML, String.format(Locale.US, AdCreativeContentTemplates.TEXT_AD_TEMPLATE, escapeJsString(clickUrl), "Ad by Sample Ads", TextUtils.htmlEncode(text), trackingHtml));
        } else {
            if(Logger.isLoggable(Log.WARN)){
                String message = "Failed to create text ad content.";
                if(text == null){
                    message += "text is missing.";
                }
                if(clickUrl == null){
                    message += "clickUrl is missing.";
                }
                Logger.w(this, message);
            }
        }   
        return result;
    }
    
    private Result createImageAdContent(String bannerUrl, String clickUrl, List<String> trackingUrls){
        if(Logger.isLoggable(Log.VERBOSE)){
            Logger.v(this, "Creating image ad content.");
        }
        Result result = null;
        boolean imageAdCreatable = false;
                
        // Both the banner URL and the click URL are required for an image ad.
        if(bannerUrl != null && clickUrl != null){
            imageAdCreatable = true;
        }
        if(imageAdCreatable){
            String trackingHtml = this.createTrackingHtml(trackingUrls);
            // The banner URL is HTML-encoded because it lands in the img src attribute.
            result = new Result(ContentType.HTML, String.format(Locale.US, AdCreativeContentTemplates.IMAGE_AD_TEMPLATE, escapeJsString(clickUrl), TextUtils.htmlEncode(bannerUrl), trackingHtml));
        } else {
            if(Logger.isLoggable(Log.WARN)){
                String message = "Failed to create image ad content.";
                if(bannerUrl == null){
                    message += "bannerUrl is missing.";
                }
                if(clickUrl == null){
                    message += "clickUrl is missing.";
                }
                Logger.w(this, message);
            }
        }   
        return result;
    }
    
    private Result createMraidAdContent(String url) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Creating mraid ad content.");
        }
        Result result = null;
        boolean mraidAdCreatable = false;

        if (url != null) {
            mraidAdCreatable = true;
        }
        if (mraidAdCreatable) {
            // The URL is returned as is, for the view to load directly instead of HTML.
            result = new Result(ContentType.URL, url);
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Failed to create mraid ad content. url is missing.");
            }
        }
        return result;
    };
        
    /**
     * Returns an empty string for a null list, and otherwise one pixel tag per URL in list order;
     * a null entry is written as the text null.
     */
    private String createTrackingHtml(List<String> trackingUrls){
        String trackingHtml = "";
        if(trackingUrls != null){
            StringBuffer sb = new StringBuffer();
            for(String url : trackingUrls){
                String tracker = String.format(Locale.US, AdCreativeContentTemplates.TRACKING_TEMPLATE, url == null ? "null" : TextUtils.htmlEncode(url));
                sb.append(tracker); 
            }
            trackingHtml = sb.toString();
        }
        return trackingHtml;
    }
    
    private static String escapeJsString(String value){
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~:/?#[]@!$*+,;=%()".indexOf(c) >= 0){
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    
    /**
     * The type of a displayable content.
     *
     */
    public enum ContentType {
        /** An url type. */
        URL,
        
        /** An html type. */
        HTML;
    };
    
    /**
     * The result of a created ad content.
     *
     */
    public static class Result {
        
        
        /**
         * Tells the caller whether data is a URL to load or HTML to render.
         */
        private ContentType type;
        private String data;
        
        /**
         * Constructor.
         * @param type The type of displayable content.
         * @param data The displayable ad content.
         */
        public Result(ContentType type, String data){
            this.type = type;
            this.data = data;
        }
        
        /**
         * Returns the type of the content.
         * @return The type of the content.
         */
        public ContentType getType(){
            return this.type;
        }
        
        /**
         * Returns the content.
         * @return The content string.
         */
        public String getData(){
            return this.data;
        }
    }
    
    /**
     * AUTO picks HD or LD from screen density; FORCE_HD and FORCE_LD override it.
     */
    enum HDSetting {
        AUTO, FORCE_HD, FORCE_LD
    };
    
}
