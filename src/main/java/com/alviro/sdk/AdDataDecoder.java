/*
 * Response decoder that turns an ad server reply into AdData. For HTTP 200 it reads the body as a
 * string, logs it at verbose level and parses it. Other status codes, or a null body, yield null.
 * Malformed JSON is rethrown as the decoder's Exception with the JSONException as cause.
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

class AdDataDecoder implements HTTPRequest.ResponseDecoder {
    
    public AdDataDecoder() {
    }

    @Override
    public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {

        AdData ad = null;
        // Any status other than 200 returns null without reading the stream.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String json = Utils.readInputStream(inStream);
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Received JSON: " + json);
            }

            if (json != null) {
                JSONObject obj;
                try {
                    obj = new JSONObject(json);
                    ad = AdData.createFromJsonObj(obj);
                } catch (JSONException e) {
                    // Covers both invalid JSON text and field type errors raised inside
                    // AdData.createFromJsonObj.
                    throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse json.", e);
                }
            }
        }

        return ad;
    }

}
