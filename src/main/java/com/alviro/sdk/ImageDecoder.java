/*
 * Decodes an HTTP image response into a bitmap, together with a file name and a compression format
 * taken from the response headers. decode() reads Content-Type and Content-Disposition through one
 * header helper, decodes the whole stream with BitmapFactory and packs the three values into a
 * Result. The Result's isValid() reports whether a bitmap came out.
 */
package com.alviro.sdk;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ImageDecoder implements HTTPRequest.ResponseDecoder {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * Maps MIME types to Bitmap compress formats; only these two are recognised.
     */
    private static final Map<String, CompressFormat> supportedFormats = new HashMap<String, CompressFormat>();

    static {
        supportedFormats.put("image/jpeg", CompressFormat.JPEG);
        supportedFormats.put("image/png", CompressFormat.PNG);
    }

    @Override
    public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream inputStream) throws HTTPRequest.ResponseDecoder.Exception {
        CompressFormat compressFormat = guessCompressFormat(headerFields);
        String filename = guessFilename(url, headerFields);
        // decodeStream returns null when the bytes are not a decodable image; the Result is still
        // returned, and its isValid() is then false.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        return new Result(filename, bitmap, compressFormat);
    }

    private CompressFormat guessCompressFormat(Map<String, List<String>> headerFields) {
        String contentType = getHTTPHeaderValue(headerFields, HEADER_CONTENT_TYPE);
        CompressFormat compressFormat = null;
        for (String mimeType : supportedFormats.keySet()) {
            // The match is exact, so a missing header or a Content-Type with parameters after the
            // type gives a null format.
            if (mimeType.equals(contentType)) {
                compressFormat = supportedFormats.get(mimeType);
                break;
            }
        }
        return compressFormat;
    }

    private String guessFilename(URL url, Map<String, List<String>> headerFields) {
        String contentType = getHTTPHeaderValue(headerFields, HEADER_CONTENT_TYPE);
        String contentDisposition = getHTTPHeaderValue(headerFields, HEADER_CONTENT_DISPOSITION);
        String legalFilename = URLUtil.guessFileName(url.toString(), contentDisposition, contentType)
                .replaceAll("[^a-zA-Z0-9.-]", "_");
        return legalFilename;
    }

    private String getHTTPHeaderValue(Map<String, List<String>> headerFields, String key) {
        String value = null;
        // Returns the first value for the exact key, or null when the map, the key or its list is
        // missing or empty.
        if (headerFields != null && headerFields.containsKey(key)) {
            List<String> values = headerFields.get(key);
            if (values != null && values.size() > 0) {
                value = values.get(0);
            }
        }
        return value;
    }

    public class Result {

        private String filename;
        private CompressFormat compressFormat;
        private Bitmap bitmap;

        public Result(String filename, Bitmap bitmap, CompressFormat compressFormat) {
            this.filename = filename;
            this.bitmap = bitmap;
            this.compressFormat = compressFormat;
        }

        public String getFilename() {
            return filename;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public CompressFormat getCompressFormat() {
            return compressFormat;
        }

        public boolean isValid() {
            return bitmap != null;
        }
    }

}
