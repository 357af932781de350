/*
 * Builds ad content from AdData, creates an AdCreativeView that loads it as a URL or as HTML, and
 * reports the outcome once through Callback. The loader holds the view only while loading. On
 * success or failure it clears the view's load listener and drops its reference, so the callback
 * receiver owns the view and a new load can start.
 */
package com.alviro.sdk;

import android.content.Context;
import android.util.Log;

/**
 * A utility class which automatically builds the ad creative view and waits for
 * the ad creative view to load.
 */
class AdCreativeViewLoader implements AdCreativeView.LoadListener {
	/**
	 * This callback is called once the ad creative view is either 
	 * loaded with success or failed.
	 */
	public static interface Callback {
		void onAdCreativeViewLoaded(AdCreativeView adCreativeView);
		void onAdCreativeViewLoadFailed();
	}
	
	private Context context;
	private AdType adType;
	/**
	 * Non-null exactly while a load is in progress; isLoading relies on this.
	 */
	private AdCreativeView adCreativeView;
	private AdCreativeViewContentBuilder contentBuilder;
	private AdCreativeViewContentBuilder.HDSetting hdSetting;
	private boolean debug;
	private Callback callback;
	
	public AdCreativeViewLoader(Context context, AdType adType) {
		this.context = context;
		this.adType = adType;
		this.hdSetting = AdCreativeViewContentBuilder.HDSetting.AUTO;
		this.contentBuilder = new AdCreativeViewContentBuilder(); 
	}
	
	public boolean isLoading() {
		return adCreativeView != null;
	}
	
	public void load(AdData adData) {
		// Calls made while a load is in progress are ignored, not queued.
		if (!isLoading()) {
			AdCreativeViewContentBuilder.Result result = contentBuilder.build(adData, context, hdSetting);
			// A null build result means no content could be built, so no view is created.
			boolean success = result != null;
			
			if (success) {
				adCreativeView = new AdCreativeView(context, adType);
				adCreativeView.setDebug(debug);
				adCreativeView.setLoadListener(this);
				
				switch (result.getType()) {
					case URL:
						adCreativeView.loadAdFromUrl(result.getData());
						break;
					case HTML:
						adCreativeView.loadAdFromHTML(result.getData());
						break;
					// An unknown type leaves the created view in place, and the failure path below
					// detaches it.
					default:
						if (Logger.isLoggable(Log.ASSERT))
							Logger.wtf(this, "Unknown content type: " + result.getType());
						success = false;
				}
			}
			
			if (!success) {
				// Failure goes through the same handler as a view failure, with a null argument
				// when no view was built.
				onAdCreativeViewFailedToLoad(adCreativeView);
			}
		}
	}
	
	public void stopLoading() {
		if (isLoading()) {
			// The listener is cleared first so the stopped view cannot call back into this loader;
			// a stopped load fires no callback.
			adCreativeView.setLoadListener(null);
			adCreativeView.stopLoading();
			adCreativeView = null;
		}
	}
	
	@Override
	public void onAdCreativeViewLoad(AdCreativeView adCreativeView) {
		if (callback != null)
			callback.onAdCreativeViewLoaded(adCreativeView);
		
		// Drop the creative view.
		this.adCreativeView.setLoadListener(null);
		// Only the reference is dropped; the view now belongs to whoever handled the callback.
		this.adCreativeView = null;
	}

	@Override
	public void onAdCreativeViewFailedToLoad(AdCreativeView adCreativeView) {
		if (callback != null)
			callback.onAdCreativeViewLoadFailed();
		
		// Drop the creative view, if one was created.
		if (this.adCreativeView != null)
			this.adCreativeView.setLoadListener(null);
		this.adCreativeView = null;
	}
	
	public Callback getCallback() {
		return callback;
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public boolean isDebug() {
		return debug;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public AdCreativeViewContentBuilder.HDSetting getHDSetting() {
		return hdSetting;
	}
	
	public void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
		this.hdSetting = hdSetting;
	}
}
