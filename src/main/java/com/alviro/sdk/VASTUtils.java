package com.alviro.sdk;

import android.util.Log;

/**
 * <p>A class suitable for reporting VAST errors.</p>
 */
class VASTUtils {

	/**
	 * The placeholder is matched in its url-encoded form and as the literal [ERRORCODE].
	 */
	static private final String VAST_ERROR_MACRO = "%5BERRORCODE%5D"; // Url encoded macro placeholder: [ERRORCODE].

	/**
	 * <p>Sends VAST error request to the given url with given error code.</p>
	 * 
	 * @param errorUrl The url to send the error request to, can be null.
	 * @param errorCode The error code which should be included in the request.
	 */
	public static void sendVastError(final String errorUrl, final int errorCode) {
		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(VASTUtils.class, "VAST error. url: " + errorUrl);
		}
		
		if (errorUrl != null) {
			// Replace error code macro with an error code.
			final String finalUrl = errorUrl.replace(VAST_ERROR_MACRO, Integer.toString(errorCode)).replace("[ERRORCODE]", Integer.toString(errorCode));
			
			// Report url.
			final HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, finalUrl, null, null, null, 5000);
			SDK.getInstance().getRequestCenter().performRequest(request);
		}
	}
}
