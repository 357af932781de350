/*
 * Turns an HTTP response into a checked NativeAd: a 200 body is parsed as JSON, wrapped in
 * NativeAd and tested with isValid. Any other status code, or a null body, gives null without an
 * exception, while malformed JSON or an invalid ad throws ResponseDecoder.Exception.
 */
package com.alviro.sdk;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native response data decoder.
 */
/* package */
class NativeAdDataDecoder implements HTTPRequest.ResponseDecoder {

    NativeAdDataDecoder() {
    }

    public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields,
            InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
        NativeAd nativeAd = null;

        if (responseCode == HttpURLConnection.HTTP_OK) {

            // Get json response.
            String jsonString = Utils.readInputStream(inStream);

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Received JSON: " + jsonString);
            }

            if (jsonString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    nativeAd = new NativeAd(jsonObj);
                    // This exception is not a JSONException, so it passes through the catch below
                    // unchanged.
                    if (!nativeAd.isValid()) {
                        throw new HTTPRequest.ResponseDecoder.Exception(
                                "Native ad is invalid. json: " + jsonString);
                    }
                } catch (JSONException e) {
                    throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse json.", e);
                }
            }
        }

        return nativeAd;
    }
}
