/*
 * A blank view that stands in for an ad creative view while that view is shown elsewhere, holding
 * its layout slot and reporting its on-screen frame through a default position source.
 */
package com.alviro.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class AdCreativeViewPlaceholder extends View {
	private AdCreativeViewDefaultPositionSource defaultPositionSource;
	
	public AdCreativeViewPlaceholder(Context context) {
		super(context);
		this.defaultPositionSource = new AdCreativeViewDefaultPositionSource(this);
	}
	
	/**
	 * Only the context constructor creates a position source; these two leave it null until the
	 * setter is called.
	 */
	public AdCreativeViewPlaceholder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdCreativeViewPlaceholder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AdCreativeViewDefaultPositionSource getDefaultPositionSource() {
		return defaultPositionSource;
	}
	
	public void setDefaultPositionSource(AdCreativeViewDefaultPositionSource defaultPositionSource) {
		this.defaultPositionSource = defaultPositionSource;
	}
}
