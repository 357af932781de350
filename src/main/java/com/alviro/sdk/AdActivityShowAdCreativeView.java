/*
 * Runs inside AdActivity to show one AdCreativeView, either taken from the SDK depot by id or
 * loaded from a URL. initialize reads the intent extras and picks the source, giving the depot
 * precedence. The view is attached on the first onResume, when the close receiver is also
 * registered. A close broadcast with the matching token finishes the activity, and the ad's screen
 * callbacks are relayed back as notifications with the same token. When the activity is finishing,
 * onPause unregisters, restores the view's close-button settings and returns a depot view to the
 * depot. The view's size tracks orientation changes.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

class AdActivityShowAdCreativeView implements AdActivity.Command, AdCreativeView.Listener, AdCreativeView.LoadListener {
    /**
     * The class name prefix keeps these extra and action keys distinct from other commands'.
     */
    private static final String PREFIX = AdActivityShowAdCreativeView.class.getCanonicalName() + ".";

    /**
     * Intent extras used by this command.
     */
    static final String INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID = PREFIX + "AdCreativeViewDepotId";
    static final String INTENT_EXTRA_AD_URL = PREFIX + "AdUrl";
    static final String INTENT_EXTRA_AD_URL_DEBUG = PREFIX + "AdUrlDebug";
    static final String INTENT_EXTRA_AD_WIDTH = PREFIX + "AdWidth";
    static final String INTENT_EXTRA_AD_HEIGHT = PREFIX + "AdHeight";
    static final String INTENT_EXTRA_AD_ORIENTATION = PREFIX + "AdOrientation";
    static final String INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON = PREFIX + "AdUseCustomCloseButton";

    /**
     * Notifications issued by this command in addition to the default notifications.
     */
    static final String NOTIFICATION_REQUEST_CLOSE = "RequestClose";

    /**
     * Broadcasts received by this command in addition to the default broadcasts.
     */
    static final String ACTION_CLOSE = PREFIX + "Close";

    private AdActivity activity;
    private FrameLayout layout;
    /**
     * Supplied by the activity; incoming close broadcasts must carry it, and every outgoing
     * notification is tagged with it.
     */
    private int communicationToken;
    /**
     * Set only when initialize succeeds, and consumed once by the first onResume.
     */
    private boolean initOnResume;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastReceiverIntentFilter;
    /**
     * -1 means no depot view was given, and the URL path is used instead.
     */
    private int adCreativeViewDepotId;
    private String adUrl;
    private ProgressBar progressBar;
    private AdCreativeView loadedAdCreativeView;
    /**
     * Screen size in pixels at initialize time; the default ad size and the base for scaling after
     * rotation.
     */
    private int adMaxWidth;
    private int adMaxHeight;
    private int adWidth;
    private int adHeight;
    private int adOrientation;
    private boolean adUseCustomCloseButton;
    /**
     * Saved before the view is changed, so removeAdCreativeView can restore it before the view
     * goes back to the depot.
     */
    private int prevCloseButtonVisibility;
    private boolean prevCustomCloseButtonFlag;
    private int prevCloseButtonGravity;
    private AdCreativeView adCreativeView;
    private AdCreativeViewHider adCreativeViewHider;

    public AdActivityShowAdCreativeView() {
    }

    public boolean initialize(AdActivity activity, FrameLayout layout, Intent intent, int communicationToken, AdCreativeView.Listener.Reason reason) {
        this.activity = activity;
        this.layout = layout;
        this.communicationToken = communicationToken;
        broadcastReceiver = createBroadcastReceiver();
        broadcastReceiverIntentFilter = createBroadcastReceiverIntentFilter();

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        adMaxWidth = dm.widthPixels;
        adMaxHeight = dm.heightPixels;

        adCreativeViewDepotId = intent.getIntExtra(INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID, -1);
        adUrl = intent.getStringExtra(INTENT_EXTRA_AD_URL);
        boolean adUrlDebug = intent.getBooleanExtra(INTENT_EXTRA_AD_URL_DEBUG, false);
        // Width and height default to the full screen size read above.
        adWidth = intent.getIntExtra(INTENT_EXTRA_AD_WIDTH, adMaxWidth);
        adHeight = intent.getIntExtra(INTENT_EXTRA_AD_HEIGHT, adMaxHeight);
        // The orientation the ad size was given for, by default the current one.
        adOrientation = intent.getIntExtra(INTENT_EXTRA_AD_ORIENTATION, activity.getResources().getConfiguration().orientation);
        adUseCustomCloseButton = intent.getBooleanExtra(INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON, false);

        boolean success;

        if (adCreativeViewDepotId != -1) {
            // Only checks that the view exists; it is popped from the depot later in
            // addAdCreativeView.
            success = SDK.getInstance().adCreativeViewDepotContainsAdCreativeView(adCreativeViewDepotId);
            if (success) {
                initOnResume = true;
                adCreativeViewHider = new AdCreativeViewHider(activity);
            } else {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Failed to find adCreativeView.");
                }
            }
        } else if (adUrl != null) {
            initOnResume = true;
            // A centered spinner shows until a load callback removes it.
            progressBar = new ProgressBar(activity);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            layout.addView(progressBar, flp);
            loadedAdCreativeView = new AdCreativeView(activity, AdType.INLINE);
            loadedAdCreativeView.setDebug(adUrlDebug);
            loadedAdCreativeView.setLoadListener(this);
            loadedAdCreativeView.loadAdFromUrl(adUrl);
            // For URL ads, hiding sends a RequestClose notification to the presenter's side
            // instead of the base hider's own hide.
            adCreativeViewHider = new AdCreativeViewHider(activity) {
                @Override
                public void hide() {
                    activity.notifyReceiver(communicationToken, NOTIFICATION_REQUEST_CLOSE, null);
                }
            };
            success = true;
        } else {
            // Neither a depot id nor a URL was given, so the command reports failure.
            success = false;
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Invalid arguments to ad activity.");
            }
        }

        return success;
    }

    public void onAdCreativeViewLoad(AdCreativeView adCreativeView) {
        // Clearing the listener stops any further load callbacks.
        loadedAdCreativeView.setLoadListener(null);
        layout.removeView(progressBar);
        addAdCreativeView();
    }

    public void onAdCreativeViewFailedToLoad(AdCreativeView adCreativeView) {
        loadedAdCreativeView.setLoadListener(null);
        // The spinner is removed on failure too, before the activity is finished.
        layout.removeView(progressBar);
        // A failed load closes the activity; onPause then unregisters the receiver.
        activity.finish();
    }

    public void onResume() {
        if (initOnResume) {
            addAdCreativeView();
            // Registered only once, together with adding the view, and unregistered in onPause
            // when finishing.
            activity.registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
            initOnResume = false;
        }
    }

    public void onPause() {
        // A pause without finishing, such as another activity on top, keeps both the view and the
        // receiver.
        if (activity.isFinishing()) {
            activity.unregisterReceiver(broadcastReceiver);
            removeAdCreativeView();
        }
    }

    public void onBackPressed() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (adCreativeView != null) {
            adjustAdCreativeViewOrientation(newConfig.orientation);
        }
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int actCommToken = intent.getIntExtra(AdActivity.ACTION_EXTRA_COMMUNICATION_TOKEN, AdActivity.COMMUNICATION_TOKEN_INVALID);
                if (actCommToken == communicationToken) {
                    String action = intent.getAction();
                    if (ACTION_CLOSE.equals(action)) {
                        // Finishing leads to onPause with isFinishing true, which tears down the
                        // view and the receiver.
                        activity.finish();
                    }
                }
            }
        };
    }

    private IntentFilter createBroadcastReceiverIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE);
        return intentFilter;
    }

    public void onAdCreativeViewPresentScreen(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
        // The reason is sent as its enum name; AdActivityPresenter parses it back with valueOf.
        activity.notifyReceiver(communicationToken, "PresentScreen", reason.toString());
    }

    public void onAdCreativeViewRefreshScreen(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
        activity.notifyReceiver(communicationToken, "RefreshScreen", reason.toString());
    }

    public void onAdCreativeViewDismissScreen(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
        activity.notifyReceiver(communicationToken, "DismissScreen", reason.toString());
    }

    public void onAdCreativeViewLeaveApplication(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
        activity.notifyReceiver(communicationToken, "LeaveApplication", reason.toString());
    }

    private void addAdCreativeView() {
        // Runs once; for a URL ad, whichever of onResume and onAdCreativeViewLoad comes first adds
        // the view, and the later call does nothing.
        if (adCreativeView == null && (adCreativeViewDepotId != -1 || loadedAdCreativeView != null)) {
            if (adCreativeViewDepotId != -1) {
                // Popping takes the view out of the depot until removeAdCreativeView pushes it
                // back.
                adCreativeView = SDK.getInstance().popAdCreativeViewFromDepot(adCreativeViewDepotId);
            } else if (loadedAdCreativeView != null) {
                adCreativeView = loadedAdCreativeView;
            }
            adCreativeView.setAdListener(this);
            // Gives the ad its own presenter, expander, resizer, orienter and picture saver bound
            // to this activity, plus the hider chosen in initialize.
            adCreativeView.setEnvironment(
                    new AdCreativeView.Environment(
                            new AdActivityPresenter(activity),
                            new AdCreativeViewExpander(activity),
                            new AdCreativeViewResizer(activity),
                            new AdCreativeViewOrienter(activity),
                            adCreativeViewHider,
                            new AdCreativeViewPictureSaver(activity)
                    )
            );
            prevCloseButtonVisibility = adCreativeView.getCloseButtonVisibility();
            prevCustomCloseButtonFlag = adCreativeView.getCustomCloseButtonFlag();
            prevCloseButtonGravity = adCreativeView.getCloseButtonGravity();
            adCreativeView.setCustomCloseButtonFlag(adUseCustomCloseButton);
            // Whatever the saved settings were, the close button is shown while the ad is in this
            // activity.
            adCreativeView.setCloseButtonVisibility(View.VISIBLE);
            // Starts at the given size; the orientation adjustment below swaps it when the screen
            // is rotated.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(adWidth, adHeight);
            flp.gravity = Gravity.CENTER;
            adCreativeView.setLayoutParams(flp);
            adjustAdCreativeViewOrientation(activity.getResources().getConfiguration().orientation);
            layout.addView(adCreativeView);
        }
    }

    private void removeAdCreativeView() {
        // Does nothing when no view was added.
        if (adCreativeView != null && (adCreativeViewDepotId != -1 || loadedAdCreativeView != null)) {
            if (adCreativeView.getParent() != null) {
                ViewGroup parent = (ViewGroup) adCreativeView.getParent();
                parent.removeView(adCreativeView);
            }
            adCreativeView.setCustomCloseButtonFlag(prevCustomCloseButtonFlag);
            adCreativeView.setCloseButtonVisibility(prevCloseButtonVisibility);
            adCreativeView.setCloseButtonGravity(prevCloseButtonGravity);
            // Clearing the environment and listener detaches the view from this activity before it
            // is reused.
            adCreativeView.setEnvironment(null);
            adCreativeView.setAdListener(null);
            // Only depot views are returned; a URL-loaded view is dropped with the activity.
            if (adCreativeViewDepotId != -1) {
                SDK.getInstance().pushAdCreativeViewToDepot(adCreativeViewDepotId, adCreativeView);
            }
            adCreativeView = null;
        }
    }

    private void adjustAdCreativeViewOrientation(int currentOrientation) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Adjusting ad view orientation. current: " + currentOrientation + ", adOrienatation: " + adOrientation);
        }
        // Same orientation as the ad's own: use the given size unchanged.
        if (currentOrientation == adOrientation) {
            ViewGroup.LayoutParams lp = adCreativeView.getLayoutParams();
            lp.width = adWidth;
            lp.height = adHeight;
        } else {
            // Rotated: swap the ad dimensions and scale them to the current screen size
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            ViewGroup.LayoutParams lp = adCreativeView.getLayoutParams();
            // Example: a 600x1000 ad given for a 720x1280 portrait screen, rotated so the metrics
            // read 1280x720, gets width 1000*1280/1280 = 1000 and height 600*720/720 = 600;
            // integer division truncates.
            lp.width = adHeight * dm.widthPixels / adMaxHeight;
            lp.height = adWidth * dm.heightPixels / adMaxWidth;
        }
    }
}
