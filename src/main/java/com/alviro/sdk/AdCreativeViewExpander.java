/*
 * Expands an ad creative view into a full-screen activity shown by AdActivityPresenter, then
 * undoes the changes once every presented screen is dismissed. With no URL, the view itself is
 * moved: its listener and environment are muted, a placeholder takes its layout slot, and the view
 * is parked in the SDK depot under its hash code for the activity to pick up. With a URL, the
 * activity loads that URL instead, and the view gets an environment whose hider closes the
 * activity. Presenter callbacks go to the saved listener, and a screen depth counter decides when
 * to restore everything.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

class AdCreativeViewExpander implements AdActivityPresenter.Listener {
	private Context context;
	private AdActivityPresenter adActivityPresenter;
	private AdCreativeViewPlaceholder expandedAdCreativeViewPlaceholder;
	private AdCreativeView expandedAdCreativeView;
	/**
	 * The listener and environment saved at expand time; both are put back in onDismissScreen once
	 * the depth returns to zero.
	 */
	private AdCreativeView.Listener expandedAdCreativeViewListener;
	private AdCreativeView.Environment expandedAdCreativeViewEnvironment;
	private boolean transferAdCreativeView;
	/**
	 * Screens presented minus screens dismissed; cleanup runs only when this drops back to 0.
	 */
	private int screenDepth;
	
	public AdCreativeViewExpander(Context context) {
		this.context = context;
		this.expandedAdCreativeViewPlaceholder = new AdCreativeViewPlaceholder(context);
		this.adActivityPresenter = new AdActivityPresenter(context);
		this.adActivityPresenter.setListener(this);
	}

	/**
	 * An expand counts as active from expand until the last screen is dismissed.
	 */
	public boolean isExpanded() {
		return expandedAdCreativeView != null;
	}
	
	public void expand(AdCreativeView adCreativeView, String url, int width, int height, boolean useCustomClose) {
		// A second expand while one is active is ignored.
		if (expandedAdCreativeView == null) {
			this.expandedAdCreativeView = adCreativeView;
			this.transferAdCreativeView = url == null; // transfer the ad creative view if it's a part 1 expand
			
			// The hash code serves as the depot key and is recomputed in onDismissScreen to pop
			// the same entry.
			int adCreativeViewId = this.expandedAdCreativeView.hashCode();
			
			// Remember some things; We are going to change these.
			this.expandedAdCreativeViewListener = expandedAdCreativeView.getAdListener();
			this.expandedAdCreativeViewEnvironment = expandedAdCreativeView.getEnvironment();
			
			// Deal with the special part1/part2 cases.
			if (this.transferAdCreativeView) {
				// Mute the listener and environment. They'll be back.
				expandedAdCreativeView.setAdListener(null);
				expandedAdCreativeView.setEnvironment(null);
				
				// Swap the ad creative view with its placeholder.
				swapAdCreativeViewWithPlaceholder();
				
				// Push the ad creative view to the depot.
				SDK.getInstance().pushAdCreativeViewToDepot(adCreativeViewId, expandedAdCreativeView);
			}
			else {
				// Intercept stuff
				AdCreativeViewHider hider = new AdCreativeViewHider(null) {
					@Override
					public void hide() {
						// Closing the presenter dismisses the activity, which leads to
						// onDismissScreen and the environment restore.
						adActivityPresenter.close();
					}
				};
				
				// Only the hider slot is filled; every other slot is null.
				AdCreativeView.Environment interceptingEnvironment = new AdCreativeView.Environment(null, null, null, null, hider, null);
				expandedAdCreativeView.setEnvironment(interceptingEnvironment);
			}
			
			// Bundle the parameters to the activity
			Bundle parameters = new Bundle();
			// The activity gets either the depot key or the URL, never both, plus the size, the
			// current orientation and the custom close flag.
			if (transferAdCreativeView)
				parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID, adCreativeViewId);
			else {
				parameters.putString(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL, url);
				parameters.putBoolean(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL_DEBUG, expandedAdCreativeView.isDebug());
			}
			parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_WIDTH, width);
			parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_HEIGHT, height);
			parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_ORIENTATION, context.getResources().getConfiguration().orientation);
			parameters.putBoolean(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON, useCustomClose);
			
			adActivityPresenter.show(AdActivity.COMMAND_SHOW_AD_CREATIVE_VIEW, parameters, AdCreativeView.Listener.Reason.EXPAND);
		}
	}
	
	@Override
	public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null)
			expandedAdCreativeViewListener.onAdCreativeViewPresentScreen(expandedAdCreativeView, reason);
		
		// Counting each presented screen keeps the expand alive while nested screens opened from
		// the activity are still showing.
		screenDepth++;
	}

	@Override
	public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null)
			expandedAdCreativeViewListener.onAdCreativeViewRefreshScreen(expandedAdCreativeView, reason);
	}
	
	@Override
	public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null)
			expandedAdCreativeViewListener.onAdCreativeViewDismissScreen(expandedAdCreativeView, reason);
		
		screenDepth--;
		// For example, the expand presents a screen (depth 1) and the ad opens another (depth 2);
		// only after both are dismissed does the depth reach 0 and the view get restored.
		if (screenDepth == 0) {
			if (transferAdCreativeView) {
				int adCreativeViewId = expandedAdCreativeView.hashCode();
				// The parked view leaves the depot before it is put back into its layout.
				SDK.getInstance().popAdCreativeViewFromDepot(adCreativeViewId);
				
				// Swap the placeholder back with the ad creative view.
				swapPlaceholderWithAdCreativeView();
				
				// Restore the ad creative view listener;
				expandedAdCreativeView.setAdListener(expandedAdCreativeViewListener);
			}
			
			// Restore the environment
			expandedAdCreativeView.setEnvironment(expandedAdCreativeViewEnvironment);
			
			// Clean up
			expandedAdCreativeViewEnvironment = null;
			expandedAdCreativeViewListener = null;
			// Clearing the view makes isExpanded false and lets the next expand run.
			expandedAdCreativeView = null;
		}
	}
	
	@Override
	public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
		if (expandedAdCreativeViewListener != null)
			expandedAdCreativeViewListener.onAdCreativeViewLeaveApplication(expandedAdCreativeView, reason);
	}

	@Override
	public void onCustomNotification(AdActivityPresenter sender, String name, String parameter) {
		// A RequestClose notification from the activity closes the expanded view, if there is one.
		if (name.equals("RequestClose") && expandedAdCreativeView != null)
			expandedAdCreativeView.close();
	}

	private void swapAdCreativeViewWithPlaceholder() {
		// Sync layout parameters first
		expandedAdCreativeViewPlaceholder.setLayoutParams(expandedAdCreativeView.getLayoutParams());
		
		// The placeholder goes in at the view's own index, so sibling order and layout stay the
		// same.
		ViewGroup adCreativeViewParent = (ViewGroup) expandedAdCreativeView.getParent();
		int adCreativeViewIndex = adCreativeViewParent.indexOfChild(expandedAdCreativeView);
		adCreativeViewParent.removeView(expandedAdCreativeView);
		adCreativeViewParent.addView(expandedAdCreativeViewPlaceholder, adCreativeViewIndex);
		
		// While detached, the view takes its default position from the placeholder, which stays
		// where the ad was.
		expandedAdCreativeView.setDefaultPositionSource(expandedAdCreativeViewPlaceholder.getDefaultPositionSource());
	}
	
	private void swapPlaceholderWithAdCreativeView() {
		// The placeholder's position source is dropped before the view returns to its own slot.
		expandedAdCreativeView.setDefaultPositionSource(null);
		
		ViewGroup adCreativeViewParent = (ViewGroup) expandedAdCreativeViewPlaceholder.getParent();
		int adCreativeViewIndex = adCreativeViewParent.indexOfChild(expandedAdCreativeViewPlaceholder);
		// Sync layout parameters first.
		expandedAdCreativeView.setLayoutParams(expandedAdCreativeViewPlaceholder.getLayoutParams());
		adCreativeViewParent.removeView(expandedAdCreativeViewPlaceholder); 
		adCreativeViewParent.addView(expandedAdCreativeView, adCreativeViewIndex);
	}
}
