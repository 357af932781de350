package com.alviro.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Ad.
 * <p/>
 * Instances of {@link NativeAd} are created by SDK when request for native ad was fulfilled.
 * {@link NativeAd} consists of multiple user defined assets. Each asset has defined value type and
 * name. Some of the values can be null. All the information about available assets can be received
 * using method {@link #getSchema()}.
 * <p/>
 * All available assets you can get using method {@link #getString(String)} and {@link
 * #getInt(String)}. All images that are defined in native ad schema will be preloaded. To get
 * preloaded images use method {@link #getPreloadedImage(String)}.
 */
public class NativeAd implements Iterable<String>, Parcelable {

    private static final String JSON_CREATIVE_SCHEMA = "creative_schema";
    private static final String JSON_CREATIVE = "creative";
    private static final String JSON_IMPRESSION_TRACKING_URLS = "tracking";
    private static final String JSON_CLICK_TRACKING_URL = "click_url";

    private JSONObject responseJson;
    private List<NativeAdAssetDescriptor> schema;
    private JSONObject creativeJson;
    private Map<String, Bitmap> preloadedImages;


    /**
     * The constructor never throws on bad input: a schema parse failure leaves schema null, and a
     * missing "creative" object leaves creativeJson null; isValid() is what rejects such an ad.
     */
    NativeAd(JSONObject responseJson) {
        this.responseJson = responseJson;

        // Parse schema.
        try {
            // Built in a local list and assigned only after every descriptor parsed, so a
            // JSONException part way leaves schema null rather than holding a partial list.
            List<NativeAdAssetDescriptor> schema = new ArrayList<NativeAdAssetDescriptor>();
            JSONArray schemaJson = responseJson.getJSONArray(JSON_CREATIVE_SCHEMA);
            for (int i = 0; i < schemaJson.length(); i++) {
                JSONObject assetDescriptorJson = schemaJson.getJSONObject(i);
                NativeAdAssetDescriptor assetDescriptor =
                        NativeAdAssetDescriptor.createFromJsonObj(assetDescriptorJson);
                schema.add(assetDescriptor);
            }
            this.schema = schema;
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to parse native ad schema.", e);
            }
        }

        creativeJson = responseJson.optJSONObject(JSON_CREATIVE);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the raw response is written; schema and creative are rebuilt from it by CREATOR, and
     * preloaded bitmaps are not carried across the parcel.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(responseJson != null ? responseJson.toString() : null);
    }

    /**
     * Valid needs a non-empty schema, a creative object, every descriptor valid, and every
     * required asset present in the creative.
     */
    boolean isValid() {
        boolean valid = responseJson != null && schema != null && schema.size() > 0
                && creativeJson != null;

        if (valid) {
            for (NativeAdAssetDescriptor assetDescriptor : schema) {
                valid = valid && assetDescriptor.isValid();
            }
        }

        // Ensure that all required assets exists in the creative
        if (valid) {
            for (NativeAdAssetDescriptor assetDescriptor : schema) {
                // A null "optional" flag counts as required; only an explicit true makes an asset
                // optional.
                boolean required =
                        !(assetDescriptor.getOptional() != null && assetDescriptor.getOptional());
                valid = valid && (!required || contains(assetDescriptor.getName()));
            }
        }

        return valid;
    }

    /**
     * Checks the asset existence in the native ad.
     *
     * @param assetName name of the asset to check.
     * @return true if native ad contains asset with the given name, otherwise false.
     */
    public boolean contains(String assetName) {
        return creativeJson != null && creativeJson.has(assetName);
    }

    /**
     * Gets value of the asset. In case when asset doesn't exist or have not int value than default
     * value for int will be returned (which is 0).
     *
     * @param assetName name of the asset.
     * @return integer value of the asset or 0 when asset doesn't exist.
     */
    public int getInt(String assetName) {
        int value = 0;
        if (creativeJson != null) {
            // A missing key or a value that cannot be read as an int both yield 0, so 0 cannot be
            // told apart from absence without contains().
            value = creativeJson.optInt(assetName, 0);
        }
        return value;
    }

    /**
     * Gets value of the asset. In case when asset doesn't exist or have not String value than null
     * will be returned.
     *
     * @param assetName name of the asset.
     * @return String value of the asset or null.
     */
    public String getString(String assetName) {
        String value = null;
        if (creativeJson != null) {
            value = Utils.optString(creativeJson, assetName, null);
        }
        return value;
    }

    /**
     * Gets schema of the ad.
     *
     * @return list of AssetDescriptors which specifies the structure of the creative for this ad.
     */
    public List<NativeAdAssetDescriptor> getSchema() {
        return schema;
    }

    /**
     * Gets asset descriptor for the given asset name.
     *
     * @param assetName name of the asset.
     * @return descriptor of the asset or null if asset with the given name doesn't exist.
     */
    public NativeAdAssetDescriptor getAssetDescriptor(String assetName) {
        NativeAdAssetDescriptor assetDescriptor = null;
        // Throws NullPointerException when the schema failed to parse, since schema is then null.
        for (NativeAdAssetDescriptor descr : schema) {
            if (descr.getName().equals(assetName)) {
                assetDescriptor = descr;
                break;
            }
        }
        return assetDescriptor;
    }

    /**
     * Gets preloaded images that was used in the creative of this ad.
     *
     * @return map of asset names and corresponding preloaded images or null if no preload was
     *         performed.
     */
    public Map<String, Bitmap> getPreloadedImages() {
        return preloadedImages;
    }

    /**
     * Sets preloaded images that was used in the creative of this ad. Replaces the current set of
     * preloaded images.
     *
     * @param preloadedImages map with asset names as keys and bitmap with preloaded images as
     *                        values.
     */
    public void setPreloadedImages(Map<String, Bitmap> preloadedImages) {
        this.preloadedImages = preloadedImages;
    }

    /**
     * Gets a bitmap with the preloaded image associated with the given asset name.
     *
     * @param assetName name of the asset, that has preloaded image.
     * @return Bitmap with preloaded image or null if preloaded image was not found. Image can be
     *         null even if an asset name exists, because some images may not preload due to an
     *         error.
     */
    public Bitmap getPreloadedImage(String assetName) {
        Bitmap bitmap = null;
        if (preloadedImages != null) {
            bitmap = preloadedImages.get(assetName);
        }
        return bitmap;
    }

    /**
     * Gets default click through URL.
     *
     * @return clickthrough url.
     */
    public String getClickThroughUrl() {
        String clickThroughUrl = null;

        if (responseJson != null) {
            // The default click target comes from the response's "click_url" field, not from the
            // creative.
            clickThroughUrl = Utils.optString(responseJson, JSON_CLICK_TRACKING_URL, null);
        }

        return clickThroughUrl;
    }

    /**
     * Gets custom click through url for the given asset. If asset cannot have individual click
     * through URL than default from {@link #getClickThroughUrl()} will be returned.
     *
     * @param assetName name of the asset that has a custom click through URL.
     * @return custom click through URL for asset or default click through URL,
     *         if custom is missing for the given asset.
     */
    public String getClickThroughUrl(String assetName) {
        String clickThroughUrl = null;

        // A name not in the schema, or a schema that failed to parse, gives no descriptor, and the
        // default URL is used.
        NativeAdAssetDescriptor assetDescriptor = schema != null ? getAssetDescriptor(assetName) : null;
        if (assetDescriptor != null && assetDescriptor.getCustomClickTarget() != null
                && assetDescriptor.getCustomClickTarget().equals(Boolean.TRUE)) {
            String targetUrlFieldName = assetDescriptor.getTargetUrlFieldName();
            // The custom URL is read from another creative asset, named by the descriptor's
            // target_url_field_name.
            clickThroughUrl = getString(targetUrlFieldName);
        }

        // Fallback to default click through url.
        if (clickThroughUrl == null) {
            clickThroughUrl = getClickThroughUrl();
        }

        return clickThroughUrl;
    }

    /**
     * Opens default click through URL.
     *
     * @param context Context in witch URL target activity will be started.
     */
    public void openClickThroughUrl(Context context) {
        String clickThroughUrl = getClickThroughUrl();

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Opening click through url: " + clickThroughUrl);
        }

        if (clickThroughUrl != null) {
            Utils.openUrl(context, clickThroughUrl);
        }
    }

    /**
     * Opens custom click through URL.
     *
     * @param context   Context in which URL target activity will be started.
     * @param assetName name of the asset for which click through URL possibly defined. If custom
     *                  click through URL does not exist than default will be used.
     */
    public void openClickThroughUrl(Context context, String assetName) {
        String clickThroughUrl = getClickThroughUrl(assetName);

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this,
                    "Opening click through url. assetName: " + assetName + ", url: " + clickThroughUrl);
        }

        if (clickThroughUrl != null) {
            Utils.openUrl(context, clickThroughUrl);
        }
    }

    /**
     * Calls all impression tracking URLs.
     */
    public void reportImpression() {
        JSONArray trackingUrls = null;
        if (responseJson != null) {
            trackingUrls = responseJson.optJSONArray(JSON_IMPRESSION_TRACKING_URLS);
        }

        // The URL list is built separately only for the log message, so the reporting loop below
        // does not depend on the log level.
        if (Logger.isLoggable(Log.VERBOSE)) {
            List<String> trackingUrlsStrings = null;
            if (trackingUrls != null) {
                trackingUrlsStrings = new ArrayList<String>();
                for (int i = 0; i < trackingUrls.length(); i++) {
                    String trackingUrl = Utils.optString(trackingUrls, i, null);
                    trackingUrlsStrings.add(trackingUrl);
                }
            }
            Logger.v(this, "Reporting impression. urls: "
                    + (trackingUrls != null ? trackingUrlsStrings.toString() : "null"));
        }

        if (trackingUrls != null) {
            for (int i = 0; i < trackingUrls.length(); i++) {
                // A non-string entry gives null here and is still passed to reportUrl.
                String trackingUrl = Utils.optString(trackingUrls, i, null);
                Utils.reportUrl(trackingUrl);
            }
        }
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }


    /**
     * Provides the iterator over the creative's assets.
     *
     * @return iterator over the creative's assets.
     */
    public Iterator<String> iterator() {
        // Iterates the keys of the creative, which can include keys the schema does not describe.
        return creativeJson != null ? creativeJson.keys() : Collections.<String>emptyList()
                .iterator();
    }


    /**
     * Used to regenerate the NativeAd object.
     */
    public static final Creator<NativeAd> CREATOR = new Creator<NativeAd>() {
        public NativeAd createFromParcel(Parcel in) {
            JSONObject responseJson = null;
            String jsonString = in.readString();
            if (jsonString != null) {
                try {
                    responseJson = new JSONObject(jsonString);
                } catch (JSONException e) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Invalid NativeAd data in parcel.", e);
                    }
                }
            } else {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "Missing NativeAd data in parcel.");
                }
            }

            // Always returns an ad, even for missing or unparsable data; such an ad has a null
            // schema and fails isValid().
            return new NativeAd(responseJson);
        }

        public NativeAd[] newArray(int size) {
            return new NativeAd[size];
        }
    };

}
