/*
 * Binds a loaded NativeAd to an app-supplied layout. For each asset in the ad's schema it finds a
 * child view, fills it according to the view's exact runtime class, and wires a click handler,
 * while a one-shot pre-draw listener reports the impression. View lookup goes through a
 * replaceable AssetViewFinder, filling through a class-keyed map of AssetViewFiller, and click
 * wiring through a per-asset ignore set. All three are instance state that callers configure
 * before fillWithNativeAdData. A clicked asset opens its click-through URL through
 * AdActivityPresenter, whose screen callbacks are relayed to the NativeAdListener.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NativeAdViewFiller {

    /**
     * Default finder: it returns the view whose tag equals the asset name, so each slot in the
     * layout is tagged with its asset name. It is kept in its own field so that
     * setAssetViewFinder(null) can restore it.
     */
    private AssetViewFinder defaultAssetViewFinder = new AssetViewFinder() {
        @Override
        public View findViewForAsset(final String assetName, final View nativeAdView) {
            return nativeAdView.findViewWithTag(assetName);
        }
    };
    private AssetViewFinder assetViewFinder = defaultAssetViewFinder;

    /**
     * Keyed by exact view class. The lookup never walks up to superclasses, so each concrete view
     * type used in a layout needs its own entry.
     */
    private Map<Class<? extends View>, AssetViewFiller> assetViewsFillers = new HashMap<Class<? extends View>, AssetViewFiller>();
    /**
     * Names of assets whose views get no click handler; this set is checked on every fill.
     */
    private Set<String> assetsWithIgnoredClicks;

    public NativeAdViewFiller() {
        initializeDefaultAssetViewFillers();

        assetsWithIgnoredClicks = new HashSet<String>();
    }

    /**
     * Button extends TextView, but because lookup is by exact class it gets its own entry. Any
     * other TextView subclass has no filler unless one is registered for it.
     */
    private void initializeDefaultAssetViewFillers() {
        setAssetViewFiller(TextView.class, new AssetViewFiller() {
            @Override
            public void fillViewWithNativeAdAssetData(final View assetView, final NativeAd nativeAd, String assetName) {
                TextView textView = (TextView) assetView;
                textView.setText(nativeAd.getString(assetName));
            }
        });

        setAssetViewFiller(ImageView.class, new AssetViewFiller() {
            @Override
            public void fillViewWithNativeAdAssetData(final View assetView, final NativeAd nativeAd, String assetName) {
                ImageView imageView = (ImageView) assetView;
                // Uses the image already preloaded with the ad; no download happens here, and a
                // missing image is passed on as whatever getPreloadedImage returns.
                imageView.setImageBitmap(nativeAd.getPreloadedImage(assetName));
            }
        });

        setAssetViewFiller(Button.class, new AssetViewFiller() {
            @Override
            public void fillViewWithNativeAdAssetData(final View assetView, final NativeAd nativeAd, String assetName) {
                Button buttonView = (Button) assetView;
                buttonView.setText(nativeAd.getString(assetName));
            }
        });
    }

    /**
     * Returns the same view it was given. The impression listener is attached before any asset is
     * filled. Each call adds another listener, so filling the same view again reports another
     * impression on its next draw.
     */
    public View fillWithNativeAdData(final View nativeAdView, final NativeAd nativeAd, final NativeAdListener nativeAdListener) {
        attachImpressionHandlerToNativeAdView(nativeAdView, nativeAd, nativeAdListener);

        for (NativeAdAssetDescriptor assetDescriptor : nativeAd.getSchema()) {
            String assetName = assetDescriptor.getName();
            NativeAdAssetDescriptor.AssetType assetType = assetDescriptor.getAssetType();
            // TARGET_URL assets are skipped: no view is looked up, filled or given a click handler
            // for them.
            if (!assetType.equals(NativeAdAssetDescriptor.AssetType.TARGET_URL)) {
                View assetView = assetViewFinder.findViewForAsset(assetName, nativeAdView);
                // A missing view is only logged; the remaining assets are still filled.
                if (assetView != null) {
                    fillAssetViewWithAssetData(assetView, nativeAd, assetName);
                    attachClickHandlerToAssetView(assetView, nativeAd, nativeAdListener, assetName);
                } else if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "Couldn't find asset view for asset named '" + assetName + "'.");
                }
            }
        }
        return nativeAdView;
    }

    private void attachImpressionHandlerToNativeAdView(View nativeAdView, NativeAd nativeAd, NativeAdListener nativeAdListener) {
        nativeAdView.getViewTreeObserver().addOnPreDrawListener(new ImpressionHandler(nativeAdView, nativeAd, nativeAdListener));
    }

    private void fillAssetViewWithAssetData(final View assetView, final NativeAd nativeAd, String assetName) {
        // getClass gives the runtime class. For example, a Button yields Button.class and uses the
        // Button filler, never the TextView one. An unregistered class is logged and the view
        // keeps its old content.
        Class<? extends View> clazz = assetView.getClass();
        if (assetViewsFillers.containsKey(clazz)) {
            AssetViewFiller assetViewFiller = assetViewsFillers.get(clazz);
            assetViewFiller.fillViewWithNativeAdAssetData(assetView, nativeAd, assetName);
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Couldn't find a " + AssetViewFiller.class.getSimpleName() + " for view of type "
                        + assetView.getClass().getSimpleName() + ".");
            }
        }
    }

    private void attachClickHandlerToAssetView(View assetView, NativeAd nativeAd, NativeAdListener nativeAdListener, String assetName) {
        // Setting a null listener also clears any handler left on this view by an earlier fill.
        if (assetsWithIgnoredClicks.contains(assetName)) {
            assetView.setOnClickListener(null);
        } else {
            Context context = assetView.getContext();
            // The URL is looked up per asset, so different assets can open different targets.
            String clickThroughUrl = nativeAd.getClickThroughUrl(assetName);
            // A new ClickHandler, and with it a new AdActivityPresenter, is built for each asset
            // view on every fill.
            assetView.setOnClickListener(new ClickHandler(context, clickThroughUrl, nativeAd, nativeAdListener));
        }
    }

    public AssetViewFinder getAssetViewFinder() {
        return assetViewFinder;
    }

    public void setAssetViewFinder(AssetViewFinder assetViewFinder) {
        // Null restores the tag-based default instead of leaving no finder.
        if (assetViewFinder == null) {
            this.assetViewFinder = defaultAssetViewFinder;
        } else {
            this.assetViewFinder = assetViewFinder;
        }
    }

    public AssetViewFiller getAssetViewFiller(Class<? extends View> viewClazz) {
        return assetViewsFillers.get(viewClazz);
    }

    public void setAssetViewFiller(Class<? extends View> viewClazz, AssetViewFiller assetViewFiller) {
        // Null removes the mapping, after which views of that class are logged as unfillable.
        if (assetViewFiller == null) {
            assetViewsFillers.remove(viewClazz);
        } else {
            assetViewsFillers.put(viewClazz, assetViewFiller);
        }
    }

    /**
     * Takes effect on the next fillWithNativeAdData; handlers already attached to views stay as
     * they are.
     */
    public void setIgnoreAssetViewClicks(String assetName, boolean ignoreClicks) {
        if (ignoreClicks) {
            assetsWithIgnoredClicks.add(assetName);
        } else {
            assetsWithIgnoredClicks.remove(assetName);
        }
    }

    public boolean getIgnoreAssetViewClicks(String assetName) {
        return assetsWithIgnoredClicks.contains(assetName);
    }

    public interface AssetViewFinder {
        View findViewForAsset(String assetName, View nativeAdView);
    }

    public interface AssetViewFiller {
        void fillViewWithNativeAdAssetData(View assetView, NativeAd nativeAd, String assetName);
    }

    /**
     * Opens the click-through URL in the ad activity and turns presenter callbacks into
     * NativeAdListener events for this ad. Refresh and custom notifications are ignored.
     */
    private class ClickHandler implements View.OnClickListener, AdActivityPresenter.Listener {

        private String clickThroughUrl;
        private NativeAd nativeAd;
        private NativeAdListener listener;
        private AdActivityPresenter adActivityPresenter;

        public ClickHandler(Context context, String clickThroughUrl, NativeAd nativeAd, NativeAdListener listener) {
            this.clickThroughUrl = clickThroughUrl;
            this.nativeAd = nativeAd;
            this.listener = listener;

            adActivityPresenter = new AdActivityPresenter(context);
            adActivityPresenter.setListener(this);
        }

        @Override
        public void onClick(View v) {
            Bundle parameters = new Bundle();
            parameters.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, clickThroughUrl);
            adActivityPresenter.show(AdActivity.COMMAND_SHOW_OPEN_URL, parameters, AdCreativeView.Listener.Reason.OPEN_URL);
        }

        @Override
        public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
            if (listener != null) {
                listener.onAdPresentScreen(nativeAd);
            }
        }

        @Override
        public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        }

        @Override
        public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
            if (listener != null) {
                listener.onAdDismissScreen(nativeAd);
            }
        }

        @Override
        public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
            // Leaving the application is also reported as a click, always right after
            // onAdLeaveApplication. Presenting or dismissing the screen alone does not count as a
            // click.
            if (listener != null) {
                listener.onAdLeaveApplication(nativeAd);
                listener.onAdClick(nativeAd);
            }
        }

        @Override
        public void onCustomNotification(AdActivityPresenter sender, String type, String data) {
        }
    }

    /**
     * Reports an impression the first time the ad view is about to be drawn, then unregisters
     * itself.
     */
    private class ImpressionHandler implements ViewTreeObserver.OnPreDrawListener {

        private View view;
        private NativeAd nativeAd;
        private NativeAdListener nativeAdListener;
        private Handler handler;

        public ImpressionHandler(View view, NativeAd nativeAd, NativeAdListener nativeAdListener) {
            this.view = view;
            this.nativeAd = nativeAd;
            this.nativeAdListener = nativeAdListener;

            // A Handler built this way binds to the Looper of the thread running the fill, so the
            // report runs on that thread.
            handler = new Handler();
        }

        @Override
        public boolean onPreDraw() {
            // Reporting is posted rather than run inline, so it happens after the current pre-draw
            // pass instead of inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeAd.reportImpression();
                    if (nativeAdListener != null) {
                        nativeAdListener.onAdImpression(nativeAd);
                    }
                }
            });
            // Removing itself makes each attached listener fire once. Returning true lets the
            // current draw go ahead.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    }
}
