package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers; most lookups log on failure and return a fallback instead of null.
 */
class Utils {
	public static void assertTrue(boolean condition, String message) {
		if (!condition) {
			throw new RuntimeException(message);
		}
	}

	public static String getApplicationName(Context context) {
		String applicationName = null;

		// Retrieve application info.
		final PackageManager packageManager = context.getPackageManager();
		try {
			final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
		} catch (NameNotFoundException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(Utils.class, String.format(Locale.US, "Failed to get application info for %s package.", context.getPackageName()), e);
			}
		}

		// If failed to retrieve application name.
		if (applicationName == null) {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(Utils.class, "Failed to get application name.");
			}
			
			// Callers get an empty string rather than null when the label lookup fails.
			applicationName = ""; // Fall back value.
		}

		return applicationName;
	}

	public static String getApplicationVersion(Context context) {
		String applicationVersion = null;

		// Retrieve application version.
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			applicationVersion = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(Utils.class, String.format(Locale.US, "Failed to get package info for %s package.", context.getPackageName()), e);
			}
		}

		// If failed to retrieve application version.
		if (applicationVersion == null) {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(Utils.class, "Failed to get application version.");
			}
			
			applicationVersion = ""; // Fall back value.
		}

		return applicationVersion;
	}

	public static String getLocalIpAddress() {
		String ipAddress = null;

		try {

			// Picks the first non-loopback IPv4 address in interface enumeration order; IPv6
			// addresses are skipped.
			final Enumeration<NetworkInterface> netIfsEnum = NetworkInterface.getNetworkInterfaces();
			while (netIfsEnum.hasMoreElements()) {
				final NetworkInterface networkInterface = netIfsEnum.nextElement();
				final Enumeration<InetAddress> inetAddrsEnum = networkInterface.getInetAddresses();
				while (inetAddrsEnum.hasMoreElements()) {
					final InetAddress inetAddress = inetAddrsEnum.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						ipAddress = inetAddress.getHostAddress();
						break;
					}
				}

				// If ip address found.
				if (ipAddress != null) {
					// The inner break only leaves the address loop, so this second break is needed
					// to stop scanning interfaces.
					break;
				}
			}
		} catch (SocketException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(Utils.class, "Encountered error while obtaining local ip address.", e);
			}
		}

		// If failed to retrieve ip address.
		if (ipAddress == null) {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(Utils.class, "Failed to obtain local ip address. Using fallback ip address: 127.0.0.1");
			}
			
			// Loopback is returned so callers always get a usable dotted address string.
			ipAddress = "127.0.0.1"; // Fall back value.
		}

		return ipAddress;
	}

	public static String getAndroidId(Context context) {
		String androidId = Secure.getString(context.getApplicationContext().getContentResolver(), Secure.ANDROID_ID);

		// If failed to retrieve android id.
		if (androidId == null) {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(Utils.class, "Failed to get android id.");
			}
			
			androidId = ""; // Fall back value.
		}

		return androidId;
	}

	public static String calculateMD5Digest(String str) {
		return calculateDigest(str, "MD5");
	}

	public static String calculateSHA1Digest(String str) {
		return calculateDigest(str, "SHA1");
	}

	/**
	 * Returns a lowercase hex string, or an empty string if the algorithm is unavailable.
	 */
	private static String calculateDigest(String str, String algorithm) {
		String digest = null;

		// Obtain hashing algorithm.
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(Utils.class, String.format(Locale.US, "Failed get %s message digest.", algorithm));
			}
		}

		// Calculate digest.
		if (messageDigest != null) {
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			messageDigest.update(str.getBytes());
			digest = digestAsString(messageDigest.digest());
		}

		// If something failed in the process.
		if (digest == null) {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(Utils.class, String.format(Locale.US, "Failed to calculate %s hash.", algorithm));
			}
			
			digest = ""; // Fall back value.
		}

		return digest;
	}

    private static String digestAsString(byte[] data) {
    	StringBuffer hexString = new StringBuffer();
    	for (int i = 0; i < data.length; i++) {
    		// Masking with 0xFF stops sign extension of negative bytes; for example, byte -1
    		// becomes "ff" and not "ffffffff".
    		String temp = Integer.toHexString(0xFF & data[i]);
    		// Pads single digits so each byte takes exactly two characters; for example, 0x0A
    		// becomes "0a".
    		if (temp.length() < 2) temp = "0" + temp;
    		hexString.append(temp);
    	}
    	return hexString.toString();
    }

    public static String createXWWWFormUrlEncodedString(Map<String, String> parameters) {
    	final StringBuilder s = new StringBuilder();
    	if (parameters != null) {
    		try {
    			boolean firstParameter = true;
    			for (Map.Entry<String, String> e : parameters.entrySet()) {
    				if (!firstParameter) {
    					s.append('&');
    				}

    				// Only values are percent-encoded; keys are appended as given, so they must
    				// already be safe for a form body.
    				s.append(e.getKey());
    				s.append('=');
    				s.append(URLEncoder.encode(e.getValue(), "UTF-8"));

    				firstParameter = false;
    			}
    		} catch (UnsupportedEncodingException e) {
    			if (Logger.isLoggable(Log.ERROR)) {
    				Logger.e(Utils.class, "Failed to encode parameters.");
    			}

    			// On an encoding failure the whole string is dropped, so the result is either
    			// complete or empty.
    			s.delete(0, s.length());
    		}
    	}
    	return s.toString();
    }

    public static String readRawResourceContents(Context context, int resourceId) {
        final InputStream inStream = context.getResources().openRawResource(resourceId);
        return readInputStream(inStream);
    }

    public static String readInputStream(InputStream inStream) {
        final Scanner scanner = new Scanner(inStream, "UTF-8");
        // The \A delimiter matches only at the start of input, so the whole stream is one token.
        // An empty stream yields an empty string.
        scanner.useDelimiter("\\A"); // Reads the whole stream as a single token.
        final String s = (scanner.hasNext()) ? scanner.next() : "";
        scanner.close();

        return s;
    }

    public static int clamp(int value, int rangeStart, int rangeEnd) {
    	// If rangeStart exceeds rangeEnd, rangeEnd wins.
    	return Math.min(Math.max(value, rangeStart), rangeEnd);
    }

    public static int pxToDp(int px) {
    	final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    // Adding 0.5 before truncating rounds to the nearest value for non-negative input; for
	    // example, 3 px at density 2.0 gives 2 dp.
	    return (int) ((px / displayMetrics.density) + 0.5f);
    }

    public static int dpToPx(int dp) {
    	final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    	return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    /**
     * Shifts a segment toward the inside of a range without changing its length and returns the
     * new start. For example, start -10, length 50, range 0..100 gives 0; start 80, length 50
     * gives 50.
     */
    public static int fitInContainer(final int start, final int length, final int rangeStart, final int rangeLength) {
    	int newStart = start;
    	int end = newStart + length;
    	final int rangeEnd = rangeStart + rangeLength;

    	if (newStart < rangeStart) {
    		final int startExcess = Math.max(0, rangeStart - newStart);
    		final int availableSpace = Math.max(0, rangeEnd - end);
    		final int shift = Math.min(startExcess, availableSpace);
    		newStart += shift;
    	} else if (rangeEnd < end) {
    		final int endExcess = Math.max(0, end - rangeEnd);
    		final int availableSpace = Math.max(0, newStart - rangeStart);
    		final int shift = Math.min(endExcess, availableSpace);
    		newStart -= shift;
    	}

		// A segment longer than the range still overflows after the shift; this step splits the
		// overflow between both sides. For example, start 0, length 120, range 0..100 gives -10.
		end = newStart + length;
    	final int shiftLeft = Math.max(0, rangeStart - newStart);
    	final int shiftRight = Math.min(0, rangeEnd - end);
    	newStart += (shiftLeft + shiftRight) / 2;

    	return newStart;
    }

    public static boolean openUrl(Context context, String url) {
    	boolean ok = false;

    	// Check if url is valid.
    	Uri uri = null;
    	if (url != null) {
    		uri = Uri.parse(url);
    	} else {
    			if (Logger.isLoggable(Log.ERROR)) {
    				Logger.e(Utils.class, "Failed to open url. Url is invalid. url: " + url);
    			}
    	}

    	// If url is valid.
    	if (uri != null) {
    		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		try {
    			startActivity(context, intent);
    			ok = true;
    		} catch (ActivityNotFoundException e) {
    			if (Logger.isLoggable(Log.ERROR)) {
    				Logger.e(Utils.class, "Failed to open url. Url is invalid. url: " + url, e);
    			}
    		}
    	}

    	return ok;
    }

    public static void reportUrl(String url) {
    	if (url != null) {
    		final HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, url, null, null, null, 5000);
    		SDK.getInstance().getRequestCenter().performRequest(request);
    	}
    }

    public static void reportUrls(List<String> urls) {
    	if (urls != null) {
    		for (String url : urls) {
    			reportUrl(url);
    		}
    	}
    }

    public static void startActivity(Context context, Intent intent) {
    	// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
    	// Android throws. Note that setFlags replaces any flags already on the intent.
    	if (!(context instanceof Activity)) {
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}
    	context.startActivity(intent);
    }

    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
    	// setBackground exists only from API 16, so older devices need the deprecated call.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    		view.setBackgroundDrawable(drawable);
    	} else {
    		view.setBackground(drawable);
    	}
    }

	/**
	 * Return the value mapped by the name if it exists and is a String or can be coerced to
	 * a String. If the name in null or value is not present, fallback will be returned.
	 */
	static String optString(JSONObject jsonObj, String name, String fallback) {
	    // isNull also covers JSON null values, so an explicit null yields the fallback and not the
	    // string "null".
	    return (!jsonObj.isNull(name) ? jsonObj.optString(name, fallback) : fallback);
	}

	/**
	 * Return the value mapped by the index if it exists and is a String or can be coerced to
	 * a String. If index is invalid or value is not present, fallback will be returned.
	 */
	static String optString(JSONArray jsonArray, int index, String fallback) {
	    return (!jsonArray.isNull(index) ? jsonArray.optString(index, fallback) : fallback);
	}

	/**
	 * Return the value mapped by the name if it exists and is a Boolean or can be coerced to
     * a Boolean. Returns the fallback if no such mapping exists. If the name is null or
	 * value is not present or can not be coerced to Boolean, fallback will be returned.
	 */
	static Boolean optBoolean(JSONObject jsonObj, String name, Boolean fallback) {
	    Boolean result;
	    if (jsonObj.isNull(name)) {
	        result = fallback;
	    } else {
	        try {
	            // getBoolean also accepts the strings "true" and "false"; other types fall back.
	            result = jsonObj.getBoolean(name);
	        } catch (JSONException e) {
	            result = fallback;
	        }
	    }
	    return result;
	}

	/**
	 * Return the value mapped by the name if it exists and is an int or can be coerced to
     * an int. Returns the fallback if no such mapping exists. If the name is null or
	 * value is not present or can not be coerced to int, fallback will be returned.
	 */
	static Integer optInteger(JSONObject jsonObj, String name, Integer fallback) {
	    Integer result;
	    if (jsonObj.isNull(name)) {
	        result = fallback;
	    } else {
	        try {
	            // getInt also coerces numeric strings and truncates doubles.
	            result = jsonObj.getInt(name);
	        } catch (JSONException e) {
	            result = fallback;
	        }
	    }
	    return result;
	}
}
