/*
 * Lifts an ad creative view out of its layout into a transparent full-screen overlay that is added
 * to the activity's content view, leaving a placeholder in its original slot, and later puts it
 * back. The first resize() swaps the view with the placeholder, moves it into the overlay and
 * saves its close button state; later calls only rewrite its size and margins. shrink() restores
 * the close button state, removes the overlay and swaps the view back into the placeholder's slot.
 * The listener hears of each resize before the layout changes and of a shrink afterwards.
 * resizedAdCreativeView is the shared state: non-null exactly while the view sits in the overlay.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class AdCreativeViewResizer {
    
    /**
     * onResize is sent when the view is not yet resized and onReResize when it already is, both
     * before any layout change; onShrink is sent only after the view is back in its slot.
     */
    public interface Listener {
        public void onResize(AdCreativeViewResizer resizer);
        public void onReResize(AdCreativeViewResizer resizer);
        public void onShrink(AdCreativeViewResizer resizer);
    }
    
    private FrameLayout overlayView;
    /**
     * Set on the first resize and cleared by shrink; isResized, shrink and the choice between
     * attach and re-resize all depend on it.
     */
    private AdCreativeView resizedAdCreativeView;
    private AdCreativeViewPlaceholder placeholder;
    private Listener listener;
    
    /**
     * Close button state captured when the view enters the overlay and written back by
     * detachAdCreativeView, so the view leaves the overlay as it arrived.
     */
    private int prevCloseButtonVisibility;
    private boolean prevCustomCloseButtonFlag;
    private int prevCloseButtonGravity;
    
    public AdCreativeViewResizer(Context context) {
        placeholder = new AdCreativeViewPlaceholder(context);
        
        overlayView = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        overlayView.setLayoutParams(layoutParams);
        overlayView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    public boolean isResized() {
        return resizedAdCreativeView != null;
    }
    
    /**
     * x and y are offsets from the view's original on-screen position and are converted to margins
     * inside the content view. For example, with the content view at screen (0,75), the ad at
     * (0,200) and x=10, y=-20, the margins become left 10 and top 105.
     */
    public void resize(AdCreativeView adCreativeView, int x, int y, int width, int height, int closeButtonGravity, boolean allowOffscreen) {
        if (listener != null) {
            if (!isResized()) {
                listener.onResize(this);
            } else {
                listener.onReResize(this);
            }
        }

        // Requires the view to be attached to a window whose root holds android.R.id.content; the
        // overlay is added to that view.
        ViewGroup contentView = (ViewGroup)adCreativeView.getRootView().findViewById(android.R.id.content);
        
        // Get content view screen location.
        int[] contentScreenLocation = new int[2];
        contentView.getLocationOnScreen(contentScreenLocation);
        
        // Get ad creative view screen location.
        int[] adCreativeViewScreenLocation = new int[2];

        // On a re-resize the creative is already inside the overlay, so the placeholder marks
        // where the original position is.
        if (resizedAdCreativeView == null) {
            // Get original ad creative view's location.
            adCreativeView.getLocationOnScreen(adCreativeViewScreenLocation);
        } else {
            // Otherwise this is a re-resize, so the new location is relative to the placeholder.
            placeholder.getLocationOnScreen(adCreativeViewScreenLocation);
        }
        
        // Convert absolute screen location into content view's relative location.
        x = adCreativeViewScreenLocation[0] - contentScreenLocation[0] + x;
        y = adCreativeViewScreenLocation[1] - contentScreenLocation[1] + y;
        
        // Unless offscreen placement is allowed, each coordinate is passed with its size and the
        // content view's extent to Utils.fitInContainer.
        if (!allowOffscreen) {
            x = Utils.fitInContainer(x, width, 0, contentView.getWidth());
            y = Utils.fitInContainer(y, height, 0, contentView.getHeight());
        }
        
        if (resizedAdCreativeView == null) {
            // This is a fresh resize operation.
            resizedAdCreativeView = adCreativeView;
            swapAdCreativeViewWithPlaceholder();
            attachAdCreativeView(contentView, x, y, width, height, closeButtonGravity);
        } else {
            // This is a re-resize operation.
            resizeAdCreativeView(x, y, width, height, closeButtonGravity);
        }
    }
    
    /**
     * Does nothing when not resized, so repeated calls are harmless. The view must leave the
     * overlay before the swap, because a view can have only one parent.
     */
    public void shrink() {
        if (resizedAdCreativeView != null) {
            detachAdCreativeView();
            // Put the ad creative view back where the placeholder is.
            swapPlaceholderWithAdCreativeView();
            resizedAdCreativeView = null;
            if (listener != null) {
                listener.onShrink(this);
            }
        }
    }
    
    /**
     * Gravity TOP with default left alignment means the margins set in resizeAdCreativeView place
     * the view from the overlay's top-left corner. The overlay is added to the content view last,
     * so it draws above the app's own views. The close button is forced visible with the custom
     * flag set while resized.
     */
    private void attachAdCreativeView(ViewGroup contentView, int x, int y, int width, int height, int closeButtonGravity) {
        // Place the ad creative view inside the full-screen overlay.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.TOP;
        resizedAdCreativeView.setLayoutParams(params);
        overlayView.addView(resizedAdCreativeView);
        contentView.addView(overlayView);
        
        // Prepare ad creative view.
        prevCloseButtonVisibility = resizedAdCreativeView.getCloseButtonVisibility();
        prevCustomCloseButtonFlag = resizedAdCreativeView.getCustomCloseButtonFlag();
        prevCloseButtonGravity = resizedAdCreativeView.getCloseButtonGravity();
        resizedAdCreativeView.setCloseButtonVisibility(View.VISIBLE);
        resizedAdCreativeView.setCustomCloseButtonFlag(true);
        
        resizeAdCreativeView(x, y, width, height, closeButtonGravity);
    }
    
    /**
     * Assumes the view already holds the FrameLayout params from attachAdCreativeView; it edits
     * them in place and calls requestLayout so the new size and margins take effect.
     */
    private void resizeAdCreativeView(int x, int y, int width, int height, int closeButtonGravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)resizedAdCreativeView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = x;
        params.topMargin = y;
        resizedAdCreativeView.setCloseButtonGravity(closeButtonGravity);
        resizedAdCreativeView.requestLayout();
    }
    
    /**
     * The overlay's parent here is the content view it was added to in attachAdCreativeView.
     */
    private void detachAdCreativeView() {
        // Restore ad creative view.
        resizedAdCreativeView.setCloseButtonVisibility(prevCloseButtonVisibility);
        resizedAdCreativeView.setCustomCloseButtonFlag(prevCustomCloseButtonFlag);
        resizedAdCreativeView.setCloseButtonGravity(prevCloseButtonGravity);

        // Remove the ad creative view from the overlay.
        overlayView.removeView(resizedAdCreativeView);
        
        // Detach overlay from content view.
        ((ViewGroup)overlayView.getParent()).removeView(overlayView);
    }
    
    /**
     * The placeholder takes the creative's layout params and child index, so the host layout keeps
     * its shape while the creative is away. Removing the view here frees it to be added to the
     * overlay.
     */
    private void swapAdCreativeViewWithPlaceholder() {
        placeholder.setLayoutParams(resizedAdCreativeView.getLayoutParams());
        ViewGroup parent = (ViewGroup)resizedAdCreativeView.getParent();
        int indexOfAdCreativeView = parent.indexOfChild(resizedAdCreativeView);
        parent.removeView(resizedAdCreativeView);
        parent.addView(placeholder, indexOfAdCreativeView);
        resizedAdCreativeView.setDefaultPositionSource(placeholder.getDefaultPositionSource());
    }
    
    /**
     * The placeholder still holds the creative's original layout params; giving them back replaces
     * the overlay's FrameLayout params before the view returns to the same index.
     */
    private void swapPlaceholderWithAdCreativeView() {
        resizedAdCreativeView.setDefaultPositionSource(null);
        ViewGroup parent = (ViewGroup)placeholder.getParent();
        int indexOfPlaceholder = parent.indexOfChild(placeholder);
        resizedAdCreativeView.setLayoutParams(placeholder.getLayoutParams());
        parent.removeView(placeholder);
        parent.addView(resizedAdCreativeView, indexOfPlaceholder);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
