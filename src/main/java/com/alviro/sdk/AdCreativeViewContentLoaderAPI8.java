/*
 * Loads ad markup into an AdCreativeView, either from HTML directly or by fetching a URL through
 * UrlContentLoader, whose callbacks feed the fetched content back into the same HTML path. Before
 * loading, the first script tag that references mraid.js is swapped for an inline script holding
 * Mraid.SCRIPT. Fetch failures go to the view's load listener, if one is set.
 */
package com.alviro.sdk;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AdCreativeViewContentLoaderAPI8 implements AdCreativeViewContentLoader, UrlContentLoader.Callback {
	/**
	 * Matches a script tag whose src is a quoted mraid.js, either self-closing or with a body up
	 * to the next closing script tag; (?s) lets that body span lines.
	 */
	static final Pattern MRAID_SCRIPT_TAG_PATTERN = Pattern.compile("(?s)<script[^<>]*?src\\s*?=\\s*?['\"]mraid\\.js['\"][^<>]*?(>.*?</script>|/>)");
	private AdCreativeView adCreativeView;
	private UrlContentLoader urlContentLoader;
	
	public AdCreativeViewContentLoaderAPI8(AdCreativeView adCreativeView) {
		this.adCreativeView = adCreativeView;
		this.urlContentLoader = new UrlContentLoader();
		this.urlContentLoader.setCallback(this);
	}

	@Override
	public void loadFromHtml(String baseUrl, String html) {
		html = replaceMraidJs(html);
		
		if (Logger.isLoggable(Log.VERBOSE))
			Logger.v(this, "Ad html: " + html);
		
		adCreativeView._loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}
	
	@Override
	public void loadFromUrl(String url) {
		urlContentLoader.load(url);
	}

	@Override
	public void stopLoading() {
		urlContentLoader.stopLoading();
	}

	@Override
	public void onUrlLoaded(String url, String content) {
		loadFromHtml(url, content);
	}

	@Override
	public void onUrlFailedToLoad(String url) {
		AdCreativeView.LoadListener loadListener = adCreativeView.getLoadListener();
		if (loadListener != null) {
			loadListener.onAdCreativeViewFailedToLoad(adCreativeView);
		}
	}
	
	private String replaceMraidJs(String html) {
		Matcher matcher = MRAID_SCRIPT_TAG_PATTERN.matcher(html);
		if (matcher.find()) {
			// Only the first match is replaced, so for example <script src="mraid.js"></script>
			// becomes an inline script carrying the bundled code.
			html = matcher.replaceFirst("<script>\n" + Mraid.SCRIPT + "\n</script>");
			
			if (Logger.isLoggable(Log.DEBUG))
				Logger.d(this, "Injected mraid.js.");
		}
		return html;
	}
}
