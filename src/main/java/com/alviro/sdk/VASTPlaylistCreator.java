/*
 * Turns a parsed VAST document into one video player playlist item, or into an error code plus the
 * document's error URL when no ad fits. It walks the ads in order and takes the first inline ad
 * that has a creative with a linear part offering an mp4 or 3gpp media file. From that ad it
 * copies the video URL, size, skip offset, impression, click and tracking URLs into the item.
 * Tracking entries are grouped by event, and names that Event.fromName does not recognise are
 * dropped.
 */
package com.alviro.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Suitable for creating a video player playlist items from VAST metadata.</p>
 */
class VASTPlaylistCreator {
	/**
	 * playlistItem is set on success. errorCode stays 0 when it is never assigned, and it can hold
	 * 200 next to a playlist item when a non-inline ad came before the chosen one.
	 */
	public static class Result {
		public VideoPlayerPlaylistItem playlistItem;
		public String errorUrl;
		public int errorCode;
	}

	/**
	 * Keeps the linear skipoffset as parsed.
	 */
	public static Result createPlaylistItem(final VAST vast) {
		return createPlaylistItem(vast, false);
	}

	/**
	 * vast must be non-null because vast.ads and vast.error are read directly.
	 */
	public static Result createPlaylistItem(final VAST vast, final boolean ignoreSkipoffset) {
		final Result result = new Result();

		// If vast contains any ads.
		if (vast.ads != null && vast.ads.size() != 0) {

			// Find ad which is suitable for creating video player playlist item.
			adsLoop:
			for (VAST.Ad ad : vast.ads) {
		        if (ad.inLine != null) {
		        	final VAST.Ad.InLine inLine = ad.inLine;
		        	if (inLine.creatives != null) {
		        		for (VAST.Ad.InLine.Creative creative : inLine.creatives) {
		        			if (creative.linear != null) {
		        				final VAST.Ad.InLine.Creative.Linear linear = creative.linear;

				        		// Find media file which is suitable for creating video player playlist item.
					        	final VAST.Ad.InLine.Creative.Linear.MediaFile mediaFile = chooseSupportedMediaFile(linear.mediaFiles);
				        		if (mediaFile != null) {
				        			// The media file URL must be non-null, since trim is called on
				        			// it.
				        			final String videoPath = mediaFile.url.trim();
				        			final int width = mediaFile.width;
				        			final int height = mediaFile.height;
				        			final boolean lockFastForward = true;
				        			// For example, a skipoffset of 5 becomes 0 when
				        			// ignoreSkipoffset is true.
				        			final int skipoffset = (ignoreSkipoffset) ? 0 : linear.skipoffset;
				        			final boolean skipOnError = true;
				        			// Always non-null, and empty when the inline ad has no
				        			// impressions.
				        			final List<String> impressionUrls = new ArrayList<String>();
				        			if (inLine.impressions != null) {
				        				for (VAST.Ad.InLine.Impression impression : inLine.impressions) {
				        					impressionUrls.add(impression.url);
				        				}
				        			}
				        			// Both stay null when the linear part has no videoClicks.
				        			String clickUrl = null;
				        			List<String> clickTrackingUrls = null;
				        			if (linear.videoClicks != null) {
				        				clickUrl = linear.videoClicks.clickThrough;
				        				clickTrackingUrls = linear.videoClicks.clickTracking;
				        			}
				        			final Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls = createTrackingEventsUrlsFromLinear(linear);
				        			final String errorUrl = inLine.error;
				        			final boolean isAd = true;
				        			result.playlistItem = new VideoPlayerPlaylistItem(videoPath, width, height, lockFastForward, skipoffset, skipOnError, impressionUrls, clickUrl, clickTrackingUrls, trackingEventsUrls, errorUrl, isAd);
				        			// The labeled break leaves both loops, so later creatives and
				        			// ads are never examined.
				        			break adsLoop; // Ad found. Stop searching.
				        		} else {
				        			if (Logger.isLoggable(Log.VERBOSE)) {
				        				Logger.v(VASTPlaylistCreator.class, "Linear is missing supported mediaFile.");
				        			}
				        		}
		        			} else {
		        				if (Logger.isLoggable(Log.VERBOSE)) {
		        					Logger.v(VASTPlaylistCreator.class, "Creative is missing linear.");
		        				}
		        			}
		        		}
		        	} else {
		        		if (Logger.isLoggable(Log.VERBOSE)) {
		        			Logger.v(VASTPlaylistCreator.class, "Ad inLine is missing creatives.");
		        		}
		        	}
		        } else {
		        	// Advertisement types other than inline are not supported.
		        	result.errorUrl = vast.error;
		        	// Set for each non-inline ad. If the search finds no item, the 403 below
		        	// replaces it. If a later ad yields an item, 200 stays in the result.
		        	result.errorCode = 200;
		        	if (Logger.isLoggable(Log.VERBOSE)) {
		        		Logger.v(VASTPlaylistCreator.class, "Ad is missing inLine.");
		        	}
		        }
		    }

			// If no ad was found is suitable for creating video player playlist item.
		    if (result.playlistItem == null) {
	        	// The error URL comes from the VAST root, not from any inline ad.
	        	result.errorUrl = vast.error;
	        	result.errorCode = 403;
	        	if (Logger.isLoggable(Log.WARN)) {
	        		Logger.w(VASTPlaylistCreator.class, "Failed to find supported ad.");
	        	}
	        }
		} else { // If vast doesn't contain any ads.
			if (Logger.isLoggable(Log.VERBOSE)) {
				Logger.v(VASTPlaylistCreator.class, "VAST doesn't contain any ads.");
			}

			result.errorUrl = vast.error;
			// Reached when ads is null or empty.
			result.errorCode = 900;
		}

		return result;
	}

	/**
	 * mediaFiles must be non-null. Returns null when no type matches.
	 */
	private static VAST.Ad.InLine.Creative.Linear.MediaFile chooseSupportedMediaFile(List<VAST.Ad.InLine.Creative.Linear.MediaFile> mediaFiles) {
		VAST.Ad.InLine.Creative.Linear.MediaFile mediaFile = null;

		// Find the first compatible media file type.
        for (VAST.Ad.InLine.Creative.Linear.MediaFile m : mediaFiles) {
        	// The match is exact and case-sensitive, and list order decides, so [video/webm,
        	// video/3gpp, video/mp4] yields the 3gpp file.
        	if (m.type.equals("video/mp4") || m.type.equals("video/3gpp")) {
        		mediaFile = m;
        		break;
        	}
        }

		return mediaFile;
	}

	private static Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> createTrackingEventsUrlsFromLinear(final VAST.Ad.InLine.Creative.Linear linear) {
		final Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls = new HashMap<VAST.Ad.InLine.Creative.Tracking.Event, List<String>>();
		// trackingEvents must be non-null.
		for (VAST.Ad.InLine.Creative.Tracking tracking : linear.trackingEvents) {
			final VAST.Ad.InLine.Creative.Tracking.Event e = VAST.Ad.InLine.Creative.Tracking.Event.fromName(tracking.event);
			if (e != null) {
				final List<String> urls;
				// Two start entries, for example, give one key whose list holds both URLs in
				// document order.
				if (trackingEventsUrls.containsKey(e)) {
					urls = trackingEventsUrls.get(e);
				} else {
					urls = new ArrayList<String>();
					trackingEventsUrls.put(e, urls);
				}
				urls.add(tracking.url);
			}
		}
		return trackingEventsUrls;
	}
}
