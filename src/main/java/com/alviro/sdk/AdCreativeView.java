/*
 * Hosts an MRAID ad creative in a transparent WebView with a close button on top, and connects the
 * creative's requests to the host app. Calls from the creative arrive through an MraidBridge
 * exposed to JavaScript and end in methods such as openUrl, startExpand or storePicture. Those
 * methods hand the work to the matching collaborator in the current Environment, and only log when
 * it is missing. Going the other way, sendMessageToMraidBridge pushes close, viewability, position
 * and error updates to the bridge. Before KitKat it posts a Message to the bridge's handler; from
 * KitKat on it evaluates a JavaScript call. Listeners installed through setEnvironment turn
 * collaborator callbacks into present, refresh, dismiss and leave events for the ad listener.
 */
package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays ad creative. This view adds support for communication between ad creative and SDK.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
class AdCreativeView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    // Receives the outcome of loading creative content. It is called by the internal load listener
    // that this view installs on its web client, only after that listener has added the close
    // button and injected the ready-state script.
    public interface LoadListener {
        void onAdCreativeViewLoad(AdCreativeView adCreativeView);

        void onAdCreativeViewFailedToLoad(AdCreativeView adCreativeView);
    }

    // Receives screen lifecycle events raised when the creative opens an activity, resizes or
    // saves a picture. Each event carries a Reason naming the MRAID action that caused it.
    public interface Listener {
        enum Reason {
            OPEN_URL,
            EXPAND,
            RESIZE,
            STORE_PICTURE,
            CREATE_CALENDAR_EVENT,
            PLAY_VIDEO,
            SHOW_INTERSTITIAL
        }

        void onAdCreativeViewPresentScreen(AdCreativeView adCreativeView, Reason reason);

        void onAdCreativeViewRefreshScreen(AdCreativeView adCreativeView, Reason reason);

        void onAdCreativeViewDismissScreen(AdCreativeView adCreativeView, Reason reason);

        void onAdCreativeViewLeaveApplication(AdCreativeView adCreativeView, Reason reason);
    }

    // With this flag false, devices on Honeycomb and later get the API 11 web client and content
    // loader, and older devices get the API 8 ones. Setting it true forces the API 8 variants on
    // every device.
    private static final boolean DEBUG_ENABLE_PRE_HONEYCOMB_WEB_CLIENT = false;
    private static final boolean DEBUG_ENABLE_PRE_KITKAT_MRAID_BRIDGE_COMMUNICATION = false;
    // A 50 dp square, converted to pixels once when the class loads; it sizes both sides of the
    // close button.
    private static final int CLOSE_BUTTON_SIZE = Utils.dpToPx(50);
    // The name under which the bridge is visible to page JavaScript. The injected scripts spell
    // out "mraidBridge." literally, so a new value here must also be applied to those strings.
    private static final String MRAID_BRIDGE = "mraidBridge";

    private AdType adType;
    private WebView webView;
    private MraidBridge bridge;
    private AdCreativeViewWebClientAPI8 webClient;
    private AdCreativeViewWebChromeClient webChromeClient;
    private AdCreativeViewContentLoader contentLoader;
    private ImageView closeButton;
    private Drawable closeButtonBackground;
    // True from onAttachedToWindow until the start of onDetachedFromWindow. It gates viewability
    // and measurement updates, since both need a live view tree.
    private boolean bindedToWindow;
    // Holds the viewability last sent to the bridge, so checkViewable sends a message only when
    // the value actually flips.
    private boolean viewable;
    private Environment environment;
    // Read only by setEnvironment, which logs an assertion when the environment is swapped while
    // this count is above zero.
    private int presentedCount;
    private Listener listener;
    private LoadListener loadListener;
    private AdActivityPresenter.Listener adActivityPresenterListener;
    private AdCreativeViewResizer.Listener resizerListener;
    private AdCreativeViewPictureSaver.Listener pictureSaverListener;
    // Used by onGlobalLayout whenever defaultPositionSource is null, so a default position can
    // always be computed.
    private AdCreativeViewDefaultPositionSource defaultPositionSourceFallback;
    private AdCreativeViewDefaultPositionSource defaultPositionSource;
    private boolean debug;

    public AdCreativeView(Context context, AdType adType) {
        super(context);
        this.adType = adType;

        // Lets make web page look like we wanted. Transparent with custom close button
        webView = new WebView(context);
        // A transparent background lets the host layout show through areas the creative does not
        // paint.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Configure WebView
        WebSettings webViewSettings = webView.getSettings();
        // Zoom is turned off so the creative keeps the scale it was laid out for.
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setSupportZoom(false);
        // JavaScript is required, because the MRAID bridge and the injected scripts only work
        // through it.
        webViewSettings.setJavaScriptEnabled(true);
        // With multiple windows enabled, window.open and target links make the WebView ask its
        // chrome client for a new window instead of loading in place.
        webViewSettings.setSupportMultipleWindows(true);
        // Cached resources are used even when stale, and the network is used only on a cache miss.
        webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Build listeners
        adActivityPresenterListener = createAdActivityPresenterListener();
        resizerListener = createResizerListener();
        pictureSaverListener = createPictureSaverListener();

        // Build supported features set
        Set<MraidBridge.Feature> supportedFeatures = new HashSet<>();
        // Telephone and SMS links are advertised to the creative only when the device reports
        // telephony hardware.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            supportedFeatures.add(MraidBridge.Feature.TEL);
            supportedFeatures.add(MraidBridge.Feature.SMS);
        }
        if (AdCreativeViewPictureSaver.isSupported(getContext())) {
            supportedFeatures.add(MraidBridge.Feature.STORE_PICTURE);
        }
        if (MraidCalendarEventScheduler.isSupported(context)) {
            supportedFeatures.add(MraidBridge.Feature.CALENDAR);
        }
        // Inline video is advertised only above Gingerbread MR1, which means Honeycomb (API 11)
        // and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            supportedFeatures.add(MraidBridge.Feature.INLINE_VIDEO);
        }

        // For api 11 and up, set window to hardware accelerated
        setWindowHardwareAcceleration();

        // Initialize bridge and supportedFeatures
        bridge = new MraidBridge(adType, this, supportedFeatures);
        // The feature set must be complete before the bridge is built, because it is passed in at
        // construction.
        webView.addJavascriptInterface(bridge, MRAID_BRIDGE);

        // Initialize web client
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !DEBUG_ENABLE_PRE_HONEYCOMB_WEB_CLIENT) {
            webClient = new AdCreativeViewWebClientAPI11(this);
        } else {
            webClient = new AdCreativeViewWebClientAPI8(this);
        }
        // The internal load listener goes between the web client and the public loadListener, so
        // the view does its own setup before callers are told.
        webClient.setLoadListener(createLoadListener());
        webView.setWebViewClient(webClient);

        // Initialize chrome client
        webChromeClient = new AdCreativeViewWebChromeClient(this);
        webView.setWebChromeClient(webChromeClient);

        // Initialize content loader
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !DEBUG_ENABLE_PRE_HONEYCOMB_WEB_CLIENT) {
            contentLoader = new AdCreativeViewContentLoaderAPI11(this);
        } else {
            contentLoader = new AdCreativeViewContentLoaderAPI8(this);
        }

        // Setup layout and add webview to the hierarchy
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webViewParams.gravity = Gravity.CENTER;
        webView.setLayoutParams(webViewParams);
        // The WebView is added before the close button, which is added only on load. FrameLayout
        // draws its children in order, so the button ends up above the content.
        addView(webView);

        // Setup close button
        closeButtonBackground = createCloseButtonDrawable();
        // Clicks are debounced: a click counts only if more than a second has passed since the
        // last accepted one.
        closeButton = createCloseButton(context, new View.OnClickListener() {
            private static final long DELAY = 1000L;

            // Starts at zero, so the very first click always passes, because the current time is
            // far more than 1000 ms after the epoch.
            private long lastClickTime;

            @Override
            public void onClick(View v) {
                long time = System.currentTimeMillis();
                // Worked case: clicks at 5000, 5600 and 6100 ms. The first is accepted, the second
                // is ignored because 600 is not above 1000, and the third is accepted because 1100
                // is. Ignored clicks do not move lastClickTime.
                if (time - lastClickTime > DELAY) {
                    lastClickTime = time;
                    close();
                }
            }
        });
        // The button stays hidden until something calls setCloseButtonVisibility, even after load
        // adds it to the layout.
        closeButton.setVisibility(View.GONE);

        // Used when no default position source is set
        defaultPositionSourceFallback = new AdCreativeViewDefaultPositionSource(this);
    }

    // On Honeycomb and later, sets the hardware acceleration flag on the whole window of the
    // hosting Activity, so every view in that window is affected. For any other context it only
    // logs a warning, because a plain Context has no window to configure.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setWindowHardwareAcceleration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Failed to set FLAG_HARDWARE_ACCELERATED for window. Context is not activity.");
                }
            }
        }
    }

    // Builds a transparent ImageView that shows the close drawable, is sized CLOSE_BUTTON_SIZE on
    // both sides and sits at the top-right corner. The given listener handles its clicks.
    private ImageView createCloseButton(Context context, View.OnClickListener onClickListener) {
        ImageView closeButton = new ImageView(context);
        closeButton.setImageDrawable(closeButtonBackground);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        closeButton.setLayoutParams(params);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(onClickListener);
        return closeButton;
    }

    // A StateListDrawable uses the first entry whose states match. The pressed-and-enabled entry
    // therefore has to come before the wildcard entry, which matches every state and would
    // otherwise hide it.
    private static Drawable createCloseButtonDrawable() {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{
                android.R.attr.state_enabled,
                android.R.attr.state_pressed
        }, new MraidCloseDrawable(false));
        d.addState(StateSet.WILD_CARD, new MraidCloseDrawable(true));
        return d;
    }

    // Loading goes through the content loader picked for this API level, not straight to the
    // WebView.
    public void loadAdFromUrl(String url) {
        contentLoader.loadFromUrl(url);
    }

    public void loadAdFromHTML(String html) {
        // SDK.AD_SERVER_URL is the base URL, so relative links in the markup resolve against the
        // ad server.
        contentLoader.loadFromHtml(SDK.AD_SERVER_URL, html);
    }

    // Both the content loader and the WebView are stopped, so neither one keeps loading after the
    // other has stopped.
    public void stopLoading() {
        contentLoader.stopLoading();
        webView.stopLoading();
    }

    // Passes straight through to the WebView and skips the content loader.
    public void _loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    // Passes straight through to the WebView and skips the content loader.
    public void _loadUrl(String url) {
        webView.loadUrl(url);
    }

    // Opens the URL in an ad activity through the presenter and reports the OPEN_URL reason.
    // Without an environment or presenter it only logs.
    public void openUrl(String url) {
        if (environment != null && environment.getAdActivityPresenter() != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, url);
            // The command passed to show() selects the activity to present. Playing a video uses
            // the same activity as opening a URL and only reports a different reason.
            environment.getAdActivityPresenter().show(AdActivity.COMMAND_SHOW_OPEN_URL, parameters, Listener.Reason.OPEN_URL);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Opening url but ad activity presenter is not available.");
            }
        }
    }

    // A Message cannot be placed in a Bundle. Only its hash code goes into the parameters, and the
    // Message itself is pushed to the SDK depot under that same id.
    public void openWebViewWindow(Message msg) {
        if (environment != null && environment.getAdActivityPresenter() != null) {
            Bundle parameters = new Bundle();
            // hashCode is the lookup key, so two messages that share a hash code would also share
            // a depot entry.
            int depotId = msg.hashCode();
            parameters.putInt(AdActivityOpenWebViewWindow.INTENT_EXTRA_MESSAGE_DEPOT_ID, depotId);
            SDK.getInstance().pushMessageToDepot(depotId, msg);
            environment.getAdActivityPresenter().show(AdActivity.COMMAND_OPEN_WEBVIEW_WINDOW, parameters, Listener.Reason.OPEN_URL);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Opening webview window but ad activity presenter is not available.");
            }
        }
    }

    // Delegates to the environment's expander and passes the requested size and custom-close flag
    // unchanged.
    public void startExpand(String url, int width, int height, boolean useCustomClose) {
        if (environment != null && environment.getExpander() != null) {
            environment.getExpander().expand(this, url, width, height, useCustomClose);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Starting expand but expander is not available.");
            }
        }
    }

    // Ending an expansion is handled exactly like a hide request, through the environment's hider.
    public void finishExpand() {
        hide();
    }

    // Delegates to the environment's resizer. The resizer's callbacks come back through
    // resizerListener as present, refresh or dismiss events with the RESIZE reason.
    public void startResize(int offsetX, int offsetY, int width, int height,
                            int closeButtonGravity, boolean allowOffscreen) {
        if (environment != null && environment.getResizer() != null) {
            environment.getResizer().resize(this, offsetX, offsetY, width, height,
                    closeButtonGravity, allowOffscreen);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Starting resize but resizer is not available.");
            }
        }
    }

    // Asks the resizer to shrink the view back. Its onShrink callback then reports a dismiss with
    // the RESIZE reason.
    public void finishResize() {
        if (environment != null && environment.getResizer() != null) {
            environment.getResizer().shrink();
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Finishing resize but resizer is not available.");
            }
        }
    }

    public void setOrientation(boolean allowOrientationChange, MraidForceOrientation forceOrientation) {
        if (environment != null && environment.getOrienter() != null) {
            environment.getOrienter().setOrientation(allowOrientationChange, forceOrientation);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Orienter is not available.");
            }
        }
    }

    public void hide() {
        if (environment != null && environment.getHider() != null) {
            environment.getHider().hide();
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Hider is not set.");
            }
        }
    }

    // The picture saver's start, complete, fail and cancel callbacks arrive through
    // pictureSaverListener. That listener also sends an error to the creative when the save fails
    // or is cancelled.
    public void storePicture(String uri) {
        if (environment != null && environment.getPictureSaver() != null) {
            environment.getPictureSaver().run(uri);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Store picture is not set.");
            }
        }
    }

    // The event JSON is passed to the calendar activity as a string, unchanged. Parsing it is left
    // to the activity.
    public void createCalendarEvent(String calendarEventJSON) {
        if (environment != null && environment.getAdActivityPresenter() != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AdActivityCreateCalendarEvent.INTENT_EXTRA_CALENDAR_EVENT_JSON, calendarEventJSON);
            environment.getAdActivityPresenter().show(AdActivity.COMMAND_CREATE_CALENDAR_EVENT, parameters, Listener.Reason.CREATE_CALENDAR_EVENT);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Creating calendar event but ad activity presenter is not set.");
            }
        }
    }

    // Uses the same open-URL command as openUrl; only the reported reason differs.
    public void playVideo(String url) {
        if (environment != null && environment.getAdActivityPresenter() != null) {
            Bundle parameters = new Bundle();
            parameters.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, url);
            environment.getAdActivityPresenter().show(AdActivity.COMMAND_SHOW_OPEN_URL, parameters, Listener.Reason.PLAY_VIDEO);
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Playing video but ad activity presenter is not set.");
            }
        }
    }

    // Closing is requested from the creative through the bridge, not done directly here. This is
    // also what the close button click triggers.
    public void close() {
        sendMessageToMraidBridge(MraidBridge.MSG_CLOSE);
    }

    // Resends the stored viewability flag even when it has not changed, unlike checkViewable.
    public void requestMraidViewableUpdate() {
        sendMessageToMraidBridge(MraidBridge.MSG_VIEWABLE_CHANGE, Boolean.valueOf(viewable));
    }

    // Runs only while attached, because onGlobalLayout reads the root view and on-screen
    // locations.
    public void requestMraidMeasurementsUpdate() {
        if (bindedToWindow) {
            onGlobalLayout();
        }
    }

    // The message code also indexes MraidBridge.MSG_METHOD_NAME on KitKat and later, so it must be
    // a valid index into that array.
    public void sendMessageToMraidBridge(int message) {
        // Before KitKat the message goes to the bridge's handler. If the bridge has no handler
        // yet, the message is dropped with a warning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (bridge.getHandler() != null) {
                Message msg = bridge.getHandler().obtainMessage(message);
                bridge.getHandler().sendMessage(msg);
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Mraid bridge handler is not available.");
                }
            }
        } else {
            // Builds a call such as mraidBridge.<name>(); and evaluates it. evaluateJavascript
            // exists only from KitKat on.
            String javascript = "mraidBridge." + MraidBridge.MSG_METHOD_NAME[message] + "();";
            injectJavascriptAPI19(javascript);
        }
    }

    // Same routing as the no-argument overload. The single argument travels as Message.obj before
    // KitKat, or as a JavaScript literal from KitKat on.
    public void sendMessageToMraidBridge(int message, Object param) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (bridge.getHandler() != null) {
                Message msg = bridge.getHandler().obtainMessage(message, param);
                bridge.getHandler().sendMessage(msg);
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Mraid bridge handler is not available.");
                }
            }
        } else {
            String jsArgument = valueToJavascript(param);
            String javascript = "mraidBridge." + MraidBridge.MSG_METHOD_NAME[message] + "(" + jsArgument + ");";
            injectJavascriptAPI19(javascript);
        }
    }

    // Before KitKat the whole array travels as Message.obj. From KitKat on, each element becomes a
    // separate JavaScript argument.
    public void sendMessageToMraidBridge(int message, Object[] params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (bridge.getHandler() != null) {
                Message msg = bridge.getHandler().obtainMessage(message, params);
                bridge.getHandler().sendMessage(msg);
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Mraid bridge handler is not available.");
                }
            }
        } else {
            // Example: params {"a", 1} produce "\"a\", 1, " and the trailing ", " is then cut off,
            // leaving "\"a\", 1". An empty array leaves the buffer empty, so nothing is deleted
            // and the call has no arguments.
            StringBuffer jsArguments = new StringBuffer("");
            for (Object param : params) {
                jsArguments.append(valueToJavascript(param)).append(", ");
            }
            if (jsArguments.length() > 0) {
                jsArguments = jsArguments.delete(jsArguments.length() - 2, jsArguments.length());
            }
            String javascript = "mraidBridge." + MraidBridge.MSG_METHOD_NAME[message] + "(" + jsArguments + ");";
            injectJavascriptAPI19(javascript);
        }
    }

    // Turns a Java value into JavaScript source text. null, String, Boolean and Integer each get a
    // dedicated form, and every other type falls back to toString.
    private String valueToJavascript(Object value) {
        String jsValue;
        if (value == null) {
            jsValue = "null";
        } else if (value instanceof String) {
            String s = (String) value;
            // Backslashes are doubled before quotes are escaped. In the other order, the backslash
            // added before each quote would be doubled again. Example: a"b becomes "a\"b".
            jsValue = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        } else if (value instanceof Boolean) {
            Boolean b = (Boolean) value;
            jsValue = Boolean.toString(b.booleanValue());
        } else if (value instanceof Integer) {
            Integer i = (Integer) value;
            jsValue = Integer.toString(i.intValue());
        } else {
            // Other types are inserted as raw source text. For example, a JSON string from
            // onGlobalLayout is passed as a String, so it arrives as a quoted JavaScript string
            // rather than an object.
            jsValue = value.toString();
        }
        return jsValue;
    }

    // Picks the injection method by API level: a javascript: URL before KitKat, evaluateJavascript
    // from KitKat on.
    public void injectJavascript(String javascript) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            injectJavascriptLegacy(javascript);
        } else {
            injectJavascriptAPI19(javascript);
        }
    }

    // Loading a javascript: URL runs the script in the current page, which is the route available
    // before evaluateJavascript.
    private void injectJavascriptLegacy(String javascript) {
        webView.loadUrl("javascript:" + javascript);
    }

    // The null callback means the script's result is discarded.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void injectJavascriptAPI19(String javascript) {
        webView.evaluateJavascript(javascript, null);
    }

    // Wraps the public loadListener. On success it first adds the close button and injects the
    // readiness script, and only then tells the caller.
    private AdCreativeView.LoadListener createLoadListener() {
        return new LoadListener() {
            @Override
            public void onAdCreativeViewLoad(AdCreativeView adCreativeView) {
                // The close button enters the hierarchy only here, so before the first successful
                // load it has no place in the layout.
                addView(closeButton);
                // This script checks document.readyState every 10 ms and, once it reads
                // 'complete', stops checking and tells the bridge the creative has loaded. The
                // bridge is therefore told only after the whole document has loaded.
                String javascript = "var readyStateCheckInterval = setInterval(function () {\n";
                javascript += "  if (document.readyState == 'complete') {\n";
                javascript += "    clearInterval(readyStateCheckInterval);\n";
                javascript += "    mraidBridge.onAdCreativeViewLoaded();\n";
                javascript += "  }\n";
                javascript += "}, 10);";
                injectJavascript(javascript);
                // The public listener is optional; when it is null, only the internal setup runs.
                if (loadListener != null) {
                    loadListener.onAdCreativeViewLoad(adCreativeView);
                }
            }

            @Override
            public void onAdCreativeViewFailedToLoad(AdCreativeView adCreativeView) {
                if (loadListener != null) {
                    loadListener.onAdCreativeViewFailedToLoad(adCreativeView);
                }
            }
        };
    }

    // Relays presenter callbacks to the ad listener and keeps the reason the presenter reports.
    private AdActivityPresenter.Listener createAdActivityPresenterListener() {
        return new AdActivityPresenter.Listener() {
            @Override
            public void onPresentScreen(AdActivityPresenter sender, Listener.Reason reason) {
                notifyPresentScreen(reason);
            }

            @Override
            public void onRefreshScreen(AdActivityPresenter sender, Listener.Reason reason) {
                notifyRefreshScreen(reason);
            }

            @Override
            public void onDismissScreen(AdActivityPresenter sender, Listener.Reason reason) {
                notifyDismissScreen(reason);
            }

            @Override
            public void onLeaveApplication(AdActivityPresenter sender, Listener.Reason reason) {
                notifyLeaveApplication(reason);
            }

            // Custom notifications from the presenter are received and ignored here.
            @Override
            public void onCustomNotification(AdActivityPresenter sender, String name, String parameter) {
            }
        };
    }

    // Maps resizer callbacks to ad listener events: a first resize presents, a further resize
    // refreshes and a shrink dismisses, all with the RESIZE reason.
    private AdCreativeViewResizer.Listener createResizerListener() {
        return new AdCreativeViewResizer.Listener() {
            @Override
            public void onResize(AdCreativeViewResizer resizer) {
                notifyPresentScreen(Listener.Reason.RESIZE);
            }

            @Override
            public void onReResize(AdCreativeViewResizer resizer) {
                notifyRefreshScreen(Listener.Reason.RESIZE);
            }

            @Override
            public void onShrink(AdCreativeViewResizer resizer) {
                notifyDismissScreen(Listener.Reason.RESIZE);
            }
        };
    }

    // Reports a picture save as a screen that is presented at start and dismissed at the end,
    // whatever the outcome.
    private AdCreativeViewPictureSaver.Listener createPictureSaverListener() {
        return new AdCreativeViewPictureSaver.Listener() {
            @Override
            public void onPictureSaveStart(AdCreativeViewPictureSaver pictureSaver) {
                notifyPresentScreen(Listener.Reason.STORE_PICTURE);
            }

            @Override
            public void onPictureSaveComplete(AdCreativeViewPictureSaver pictureSaver) {
                notifyDismissScreen(Listener.Reason.STORE_PICTURE);
            }

            // The creative also receives an error through the bridge. The arguments are a message
            // and the name of the action that failed.
            @Override
            public void onPictureSaveFail(AdCreativeViewPictureSaver pictureSaver) {
                notifyDismissScreen(Listener.Reason.STORE_PICTURE);
                sendMessageToMraidBridge(MraidBridge.MSG_NOTIFY_ERROR,
                        new String[]{
                                "storePicture failed.",
                                "storePicture"
                        });
            }

            @Override
            public void onPictureSaveCancel(AdCreativeViewPictureSaver pictureSaver) {
                notifyDismissScreen(Listener.Reason.STORE_PICTURE);
                sendMessageToMraidBridge(MraidBridge.MSG_NOTIFY_ERROR,
                        new String[]{
                                "storePicture cancelled.",
                                "storePicture"
                        });
            }
        };
    }

    // Marks the view as attached, re-checks viewability, and starts listening for pre-draw and
    // layout passes so that viewability and measurements stay current.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set before checkViewable, so the check can see the view as attached and
        // report it as viewable if it is shown.
        bindedToWindow = true;
        checkViewable();
        getViewTreeObserver().addOnPreDrawListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    // Removes the tree observers before the superclass detaches, because the observer has to be
    // reached through this still-attached view.
    @Override
    protected void onDetachedFromWindow() {
        // removeOnGlobalLayoutListener exists only from Jelly Bean (API 16) on; older releases
        // offer the method removeGlobalOnLayoutListener instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            removeOnGlobalLayoutListenerApiOld(this, this);
        } else {
            removeOnGlobalLayoutListenerApi16(this, this);
        }
        getViewTreeObserver().removeOnPreDrawListener(this);
        // The flag is cleared before the check, so the view counts as not viewable and the
        // creative hears the change.
        bindedToWindow = false;
        checkViewable();
        super.onDetachedFromWindow();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void removeOnGlobalLayoutListenerApi16(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    private static void removeOnGlobalLayoutListenerApiOld(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }

    // Visibility changes can change isShown, so viewability is checked again after every change.
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        checkViewable();
    }

    // Runs before each draw of the tree, which catches visibility changes of ancestors that do not
    // go through this view's setVisibility.
    @Override
    public boolean onPreDraw() {
        checkViewable();
        // Returning true lets the draw go ahead; this listener only observes.
        return true;
    }

    /**
     * Sends current position, default position, max size and screen size (in dp) to the MRAID bridge.
     */
    @Override
    public void onGlobalLayout() {

        // The screen size comes from the system-wide display metrics and is converted to dp, like
        // every other value sent here.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int screenWidth = Utils.pxToDp(displayMetrics.widthPixels);
        int screenHeight = Utils.pxToDp(displayMetrics.heightPixels);
        // The Activity content view stands for the area the creative may use. Its size becomes
        // maxSize, and its origin is the reference point for positions.
        View contentView = getRootView().findViewById(android.R.id.content);
        int contentViewWidth = Utils.pxToDp(contentView.getWidth());
        int contentViewHeight = Utils.pxToDp(contentView.getHeight());
        int[] contentViewLoc = new int[2];
        contentView.getLocationOnScreen(contentViewLoc);
        int contentViewX = Utils.pxToDp(contentViewLoc[0]);
        int contentViewY = Utils.pxToDp(contentViewLoc[1]);
        int currentWidth = Utils.pxToDp(getWidth());
        int currentHeight = Utils.pxToDp(getHeight());
        int[] currentLoc = new int[2];
        getLocationOnScreen(currentLoc);
        int currentX = Utils.pxToDp(currentLoc[0]);
        int currentY = Utils.pxToDp(currentLoc[1]);
        // Positions are relative to the content view. Example: content at y = 24 dp and this view
        // at y = 74 dp on screen give currentPositionY = 50.
        int currentPositionX = currentX - contentViewX;
        int currentPositionY = currentY - contentViewY;
        // A default position source set by the caller takes priority; otherwise the fallback built
        // in the constructor is used.
        AdCreativeViewDefaultPositionSource defaultPositionSource = this.defaultPositionSource != null ? this.defaultPositionSource : defaultPositionSourceFallback;
        MraidPosition defaultPosition = defaultPositionSource.get(contentViewX, contentViewY);
        MraidPosition currentPosition = new MraidPosition(currentPositionX, currentPositionY, currentWidth, currentHeight);
        MraidSize maxSize = new MraidSize(contentViewWidth, contentViewHeight);
        MraidSize screenSize = new MraidSize(screenWidth, screenHeight);
        // The verbose dump serves logging only, so an encoding error here is ignored and the
        // update still goes out.
        try {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "CurrentPosition: " + currentPosition.toJson());
                Logger.v(this, "DefaultPosition: " + defaultPosition.toJson());
                Logger.v(this, "MaxSize: " + maxSize.toJson());
                Logger.v(this, "ScreenSize: " + screenSize.toJson());
            }
        } catch (JSONException e) {
            // Ignore
        }
        // json stays null if encoding fails, and then no update is sent.
        String json = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("defaultPosition", defaultPosition.toJsonObject());
            jsonObj.put("currentPosition", currentPosition.toJsonObject());
            jsonObj.put("maxSize", maxSize.toJsonObject());
            jsonObj.put("screenSize", screenSize.toJsonObject());
            json = jsonObj.toString();
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "Failed to encode position data.", e);
            }
        }
        if (json != null) {
            // The four objects go to the bridge as one JSON string, under the keys
            // defaultPosition, currentPosition, maxSize and screenSize.
            sendMessageToMraidBridge(MraidBridge.MSG_UPDATE_POSITIONS, json);
        }
    }

    // The view counts as viewable only while it is attached and isShown is true, which means it
    // and every ancestor are visible.
    private void checkViewable() {
        boolean viewable_new = isBindedToWindow() && isShown();
        // Messages go out only on a change, so the frequent pre-draw calls do not flood the
        // bridge.
        if (viewable != viewable_new) {
            viewable = viewable_new;
            sendMessageToMraidBridge(MraidBridge.MSG_VIEWABLE_CHANGE, Boolean.valueOf(viewable));
        }
    }

    private void notifyPresentScreen(Listener.Reason reason) {
        if (this.listener != null) {
            this.listener.onAdCreativeViewPresentScreen(this, reason);
        }
    }

    private void notifyRefreshScreen(Listener.Reason reason) {
        if (this.listener != null) {
            this.listener.onAdCreativeViewRefreshScreen(this, reason);
        }
    }

    private void notifyDismissScreen(Listener.Reason reason) {
        if (this.listener != null) {
            this.listener.onAdCreativeViewDismissScreen(this, reason);
        }
    }

    private void notifyLeaveApplication(Listener.Reason reason) {
        if (listener != null) {
            listener.onAdCreativeViewLeaveApplication(this, reason);
        }
    }

    public AdType getAdType() {
        return adType;
    }

    // Returns one of the View visibility constants.
    public int getCloseButtonVisibility() {
        return closeButton.getVisibility();
    }

    public void setCloseButtonVisibility(int v) {
        closeButton.setVisibility(v);
    }

    public int getCloseButtonGravity() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        return params.gravity;
    }

    // Changes the existing layout params object in place instead of installing a new one.
    public void setCloseButtonGravity(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        params.gravity = gravity;
    }

    // True when no drawable is set. The button keeps its size, position and click handling, but
    // draws nothing.
    public boolean getCustomCloseButtonFlag() {
        return closeButton.getDrawable() == null;
    }

    // A custom close leaves an invisible but still clickable area at the button's place. Clearing
    // the flag brings back the built-in state-list drawable.
    public void setCustomCloseButtonFlag(boolean customCloseButtonFlag) {
        if (customCloseButtonFlag) {
            closeButton.setImageDrawable(null);
        } else {
            closeButton.setImageDrawable(closeButtonBackground);
        }
    }

    public LoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public Listener getAdListener() {
        return listener;
    }

    public void setAdListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isBindedToWindow() {
        return bindedToWindow;
    }

    public Environment getEnvironment() {
        return environment;
    }

    // Passing the current environment again does nothing. Any other value, null included, detaches
    // this view's listeners from the old environment's components and attaches them to the new
    // one's.
    public void setEnvironment(Environment environment) {
        if (environment != this.environment) {
            // The listeners for the outgoing environment are cleared whenever it is replaced, so
            // its components no longer call this view.
            if (Logger.isLoggable(Log.ASSERT) && presentedCount > 0) {
                Logger.wtf(this, "Changing environment while ad screen is presented");
            }
            // The old presenter, resizer and picture saver lose their listeners, so they stop
            // reporting to this view.
            if (this.environment != null) {
                if (this.environment.getAdActivityPresenter() != null) {
                    this.environment.getAdActivityPresenter().setListener(null);
                }
                if (this.environment.getResizer() != null) {
                    this.environment.getResizer().setListener(null);
                }
                if (this.environment.getPictureSaver() != null) {
                    this.environment.getPictureSaver().setListener(null);
                }
            }
            this.environment = environment;
            // Only the presenter, resizer and picture saver get listeners. The expander, orienter
            // and hider are called without any callback to this view.
            if (this.environment != null) {
                if (this.environment.getAdActivityPresenter() != null) {
                    this.environment.getAdActivityPresenter().setListener(adActivityPresenterListener);
                }
                if (this.environment.getResizer() != null) {
                    this.environment.getResizer().setListener(resizerListener);
                }
                if (this.environment.getPictureSaver() != null) {
                    this.environment.getPictureSaver().setListener(pictureSaverListener);
                }
            }
        }
    }

    public AdCreativeViewDefaultPositionSource getDefaultPositionSource() {
        return defaultPositionSource;
    }

    public void setDefaultPositionSource(AdCreativeViewDefaultPositionSource defaultPositionSource) {
        this.defaultPositionSource = defaultPositionSource;
    }

    public boolean isDebug() {
        return debug;
    }

    // Applies the debug flag to the view, the bridge and WebView content debugging together.
    public void setDebug(boolean debug) {
        this.debug = debug;
        bridge.setDebug(debug);
        setWebViewDebugging(debug);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setWebViewDebugging(boolean debug) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled is static, so this switches debugging for every
            // WebView in the process, not only this one.
            WebView.setWebContentsDebuggingEnabled(debug);
        }
    }

    // Groups the six collaborators that do the work behind creative requests. Any of them may be
    // null: each method of the view checks before use and logs when one is missing.
    public static class Environment {
        private AdActivityPresenter adActivityPresenter;
        private AdCreativeViewExpander expander;
        private AdCreativeViewResizer resizer;
        private AdCreativeViewOrienter orienter;
        private AdCreativeViewHider hider;
        private AdCreativeViewPictureSaver pictureSaver;

        public Environment(
                AdActivityPresenter adActivityPresenter,
                AdCreativeViewExpander expander,
                AdCreativeViewResizer resizer,
                AdCreativeViewOrienter orienter,
                AdCreativeViewHider hider,
                AdCreativeViewPictureSaver pictureSaver) {
            this.adActivityPresenter = adActivityPresenter;
            this.expander = expander;
            this.resizer = resizer;
            this.orienter = orienter;
            this.hider = hider;
            this.pictureSaver = pictureSaver;
        }

        public AdActivityPresenter getAdActivityPresenter() {
            return adActivityPresenter;
        }

        public AdCreativeViewExpander getExpander() {
            return expander;
        }

        public AdCreativeViewResizer getResizer() {
            return resizer;
        }

        public AdCreativeViewOrienter getOrienter() {
            return orienter;
        }

        public AdCreativeViewHider getHider() {
            return hider;
        }

        public AdCreativeViewPictureSaver getPictureSaver() {
            return pictureSaver;
        }
    }
}
