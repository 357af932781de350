/*
 * Contract for an ad: its site token, MRAID and debug flags, load control and a single event
 * listener.
 */
package com.alviro.sdk;

/**
 * Base interface for all ad types.
 */
public interface Ad {

	String getSiteToken();

	boolean isMraid();

	void setMraid(boolean mraid);

	void setDebug(boolean isDebug);

	boolean isDebug();

	void loadAd();

	void stopLoading();

	boolean isLoading();

	void setListener(AdListener adListener);

	AdListener getListener();

}
