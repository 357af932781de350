package com.alviro.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Decodes a response body into a VAST object. It returns null for non-200 responses and turns
 * parse or read errors into decoder exceptions.
 */
class VASTDecoder implements HTTPRequest.ResponseDecoder {
	@Override
	public Object decode(final URL url, final int responseCode, final Map<String, List<String>> headerFields, final InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
		VAST vast = null;
		try {
			// If response code was successful.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// If full debug is enabled.
				if (Logger.isLoggable(Log.VERBOSE)) {
					// At verbose level the body is buffered so it can be logged, then parsed from
					// the string; otherwise it is parsed directly from the stream.
					final String xmlString = Utils.readInputStream(inStream);
					Logger.v(this, "Received XML: " + xmlString);

					// If there is something to parse.
					if (xmlString != null) {
						vast = VASTXMLParser.createVastFromXml(xmlString);
					}
				} else { // If full debug is disabled.
					vast = VASTXMLParser.createVastFromXmlStream(inStream);
				}
			}
		} catch (XmlPullParserException e) { // If parsing failed.
			throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse vast xml.", e);
		} catch (IOException e) { // If parsing failed.
			throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse vast xml.", e);
		}

		return vast;
	}
}
