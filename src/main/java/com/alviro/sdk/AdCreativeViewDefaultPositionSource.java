/*
 * Reports a view's size and position in dp as an MraidPosition, with x and y measured from a given
 * content view origin rather than from the screen.
 */
package com.alviro.sdk;

import android.view.View;

class AdCreativeViewDefaultPositionSource {
	private View view;
	
	public AdCreativeViewDefaultPositionSource(View view) {
		this.view = view;
	}
	
	public MraidPosition get(int contentViewXDp, int contentViewYDp) {
		int widthDp = Utils.pxToDp(view.getWidth());
		int heightDp = Utils.pxToDp(view.getHeight());
		int locationOnScreen[] = new int[2];
		view.getLocationOnScreen(locationOnScreen);
		int xDp = Utils.pxToDp(locationOnScreen[0]);
		int yDp = Utils.pxToDp(locationOnScreen[1]);
		
		// A view at screen (100, 200) dp with a content origin of (0, 50) gives x 100 and y 150.
		xDp -= contentViewXDp;
		yDp -= contentViewYDp;
		
		return new MraidPosition(xDp, yDp, widthDp, heightDp);
	}
}
