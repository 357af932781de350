/*
 * Connects an MRAID ad creative running in a WebView to native code: the creative calls the
 * @JavascriptInterface methods, and native code replies by injecting mraid._notify* scripts. A
 * table-driven state machine (loading, default, expanded, resized, hidden) decides which expand,
 * resize and close requests take effect, and each state's enter and exit hooks drive the ad view.
 * Every view call goes through an inner proxy that posts it to the main looper, so calls arriving
 * on the WebView's bridge thread still reach the view on the main thread. Startup needs this order
 * while loading: onMraidInjected, then onAdCreativeViewLoaded, then an updatePositions with usable
 * measurements, which moves the bridge to default and sends ready. Position and size fields stay
 * null until that first accepted update, so their getters return null before it.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also a Handler.Callback, so messages posted to the handler built in onAdCreativeViewLoaded run
 * through handleMessage into the same methods the creative calls directly.
 */
class MraidBridge implements Handler.Callback {
    /**
     * Message.what codes understood by handleMessage. Each value is also an index into
     * MSG_METHOD_NAME.
     */
    public static final int MSG_UPDATE_POSITIONS = 0;
    public static final int MSG_VIEWABLE_CHANGE = 1;
    public static final int MSG_CLOSE = 2;
    public static final int MSG_NOTIFY_ERROR = 3;

    /**
     * Ordered to match the MSG_* codes, so MSG_METHOD_NAME[MSG_CLOSE] gives "close". Adding a code
     * means adding its name at the same index.
     */
    public static final String[] MSG_METHOD_NAME = {"updatePositions", "onViewableChange", "close", "notifyError"};

    /**
     * All four keys must be present in the updatePositions JSON. A missing one throws
     * JSONException there and the whole update is dropped.
     */
    public static final String JSON_DEFAULT_POSITION = "defaultPosition";
    public static final String JSON_CURRENT_POSITION = "currentPosition";
    public static final String JSON_MAX_SIZE = "maxSize";
    public static final String JSON_SCREEN_SIZE = "screenSize";

    private static final boolean DEBUG_INJECT_MRAID_DEBUG_SCRIPT = false;

    /**
     * Set only by onMraidInjected while loading. Until it is true, notifyMraid discards every
     * script it is given.
     */
    private boolean mraidInjected;
    /**
     * Set once by onAdCreativeViewLoaded. While loading, updatePositions and onViewableChange
     * ignore their input until it is true.
     */
    private boolean adCreativeViewLoaded;
    /**
     * These four stay null until updatePositions accepts its first update, and are then all
     * replaced together on each accepted update.
     */
    private MraidPosition defaultPosition;
    private MraidPosition currentPosition;
    private MraidSize maxSize;
    private MraidSize screenSize;
    /**
     * Starts false, so a first report of not viewable changes nothing and sends no event.
     */
    private boolean viewable;
    private AdType adType;
    private Set<Feature> supportedFeatures;
    private AdCreativeViewThreadSafeProxy adCreativeView;
    /**
     * Never replaced after construction. setExpandProperties and useCustomClose change this one
     * object in place.
     */
    private MraidExpandProperties expandProperties;
    private MraidOrientationProperties orientationProperties;
    /**
     * Null until setResizeProperties first succeeds. resize() refuses to act while it is null.
     */
    private MraidResizeProperties resizeProperties;
    /**
     * One instance per state. performAction and the validity checks compare states by equals on
     * these instances.
     */
    private final State stateLoading;
    private final State stateDefault;
    private final State stateExpanded;
    private final State stateResized;
    private final State stateHidden;
    /**
     * Looked up by performAction to find the row that matches the current state and the requested
     * action.
     */
    private final StateTransition[] stateMachine;
    private State state;

    /**
     * Volatile because it is written on the thread that calls onAdCreativeViewLoaded and may be
     * read through getHandler on another thread.
     */
    private volatile Handler handler;
    private volatile boolean debug;

    public MraidBridge(AdType adType, AdCreativeView adCreativeView, Set<Feature> supportedFeatures) {
        this.adType = adType;
        // Every view call made by this class goes through this proxy, so it runs on the main
        // thread later, not at once.
        this.adCreativeView = new AdCreativeViewThreadSafeProxy(adCreativeView);
        this.supportedFeatures = supportedFeatures;
        // Width and height of -1 mean "not set". getValidExpandProperties swaps in the screen size
        // for them once it is known. The object exists from the start, because setExpandProperties
        // and useCustomClose change it in place, even while loading.
        expandProperties = new MraidExpandProperties(
                -1,
                -1,
                false,
                true);
        // By default orientation may change and none is forced. setOrientationProperties
        // overwrites these values in place.
        orientationProperties = new MraidOrientationProperties(true, MraidForceOrientation.NONE);
        resizeProperties = null;

        stateLoading = new StateLoading();
        stateDefault = new StateDefault();
        stateExpanded = new StateExpanded();
        stateResized = new StateResized();
        stateHidden = new StateHidden();

        // Each (state, action) pair appears at most once. A row flagged false accepts the action
        // silently with no state change and no error. A pair with no row, such as INITIALIZE in
        // default or RESIZE in expanded, makes performAction inject an error. Hidden has no row
        // flagged true, so once reached it is never left.
        stateMachine = new StateTransition[]{
                new StateTransition(stateLoading, Action.INITIALIZE, stateDefault, true),
                new StateTransition(stateLoading, Action.EXPAND, stateLoading, false),
                new StateTransition(stateLoading, Action.RESIZE, stateLoading, false),
                new StateTransition(stateLoading, Action.CLOSE, stateLoading, false),
                new StateTransition(stateDefault, Action.EXPAND, stateExpanded, true),
                new StateTransition(stateDefault, Action.RESIZE, stateResized, true),
                new StateTransition(stateDefault, Action.CLOSE, stateHidden, true),
                new StateTransition(stateExpanded, Action.EXPAND, stateExpanded, false),
                new StateTransition(stateExpanded, Action.CLOSE, stateDefault, true),
                new StateTransition(stateResized, Action.RESIZE, stateResized, true),
                new StateTransition(stateResized, Action.EXPAND, stateExpanded, true),
                new StateTransition(stateResized, Action.CLOSE, stateDefault, true),
                new StateTransition(stateHidden, Action.EXPAND, stateHidden, false),
                new StateTransition(stateHidden, Action.RESIZE, stateHidden, false),
                new StateTransition(stateHidden, Action.CLOSE, stateHidden, false)};

        // State is set directly, not through performAction, so no stateChange event is sent.
        // Loading's enter does nothing.
        state = stateLoading;
        state.enter();
    }

    /**
     * Reached only from updatePositions, once the view has loaded and an update was accepted while
     * still loading.
     */
    private void initialize() {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "On mraid initialize.");
        }
        performAction(Action.INITIALIZE);
    }

    @JavascriptInterface
    public String getPlacementType() {
        // Returns the MRAID name that AdType gives for this placement.
        return adType.getMraidName();
    }

    @JavascriptInterface
    public boolean isViewable() {
        // Loading and hidden count as wrong states. The call is still answered with the stored
        // flag, and only the log level changes.
        boolean validState = !(state.equals(stateLoading) || state.equals(stateHidden));
        if (validState) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "isViewable() viewable: " + viewable);
            }
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "isViewable() called in wrong state. state: " + state.getName() + ", viewable: " + viewable);
            }
        }
        return viewable;
    }

    @JavascriptInterface
    public String getState() {
        return state.getName();
    }

    @JavascriptInterface
    public void open(String url) {
        // Refused in loading and hidden. In all other states the URL is passed on through the
        // proxy without further checks.
        boolean validState = !(state.equals(stateLoading) || state.equals(stateHidden));
        if (validState) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Open. url: " + url);
            }
            adCreativeView.openUrl(url);
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "open called in wrong state. state: " + state.getName());
            }
            // Goes through notifyMraid, so while loading the error only reaches the log and the
            // creative gets nothing.
            notifyError("Called in wrong state " + state.getName(), "open");
        }
    }

    @JavascriptInterface
    public void expand() {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Expand.");
        }
        // Sizes left at -1 are already replaced by the screen size here, so StateExpanded.enter
        // always receives concrete sizes once measurements have arrived.
        performAction(Action.EXPAND, getValidExpandProperties());
    }

    @JavascriptInterface
    public void expand(String url) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Expand. url: " + url);
        }
        // The URL becomes the second parameter, which StateExpanded.enter reads only when more
        // than one parameter is given.
        performAction(Action.EXPAND, getValidExpandProperties(), url);
    }

    @JavascriptInterface
    public void resize() {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Resize.");
        }
        // Whether the resize applies still depends on the state table: from default it enters
        // resized, and from expanded it has no row and an error is sent.
        if (resizeProperties != null) {
            performAction(Action.RESIZE, resizeProperties);
        } else {
            String actionName = "resize";
            String msg = "Failed to resize. Resize properties are not set.";
            // Injected through the proxy directly rather than through notifyMraid, so this error
            // is not held back by the loading state or the injected flag.
            adCreativeView.injectJavascript("mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");");
        }
    }

    @JavascriptInterface
    public void close() {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Close.");
        }
        // From expanded or resized this returns to default. From default it hides the ad, and
        // while loading or hidden it has no effect.
        performAction(Action.CLOSE);
    }

    @JavascriptInterface
    public String getCurrentPosition() {
        // Returns null until the first accepted updatePositions, or when serialisation fails after
        // the failure is logged.
        String json = null;
        if (currentPosition != null) {
            try {
                json = currentPosition.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write current position to json.", e);
                }
            }
        }
        return json;
    }

    @JavascriptInterface
    public String getMaxSize() {
        String json = null;
        if (maxSize != null) {
            try {
                json = maxSize.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write max size to json.", e);
                }
            }
        }
        return json;
    }

    @JavascriptInterface
    public String getDefaultPosition() {
        String json = null;
        if (defaultPosition != null) {
            try {
                json = defaultPosition.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write default position to json.", e);
                }
            }
        }
        return json;
    }

    @JavascriptInterface
    public String getScreenSize() {
        String json = null;
        if (screenSize != null) {
            try {
                json = screenSize.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write screen size to json.", e);
                }
            }
        }
        return json;
    }

    @JavascriptInterface
    public String getExpandProperties() {
        String json = null;
        // Serialises the effective properties, so sizes still stored as -1 appear as the screen
        // size once it is known.
        MraidExpandProperties ep = getValidExpandProperties();
        if (ep != null) {
            try {
                json = ep.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write expand properties to json.", e);
                }
            }
        }
        return json;
    }

    /**
     * Used by both expand overloads and by getExpandProperties, so the creative reads the same
     * size that an expand would use.
     */
    public MraidExpandProperties getValidExpandProperties() {
        // Both -1 markers are checked. If only one side is unset, both sides are replaced by the
        // screen size. For example, width 300 with height -1 becomes the full screen width by the
        // full screen height. The fallback builds a new object, so the stored properties keep
        // their -1 markers. While loading, the screen size is not known yet and the stored
        // properties are returned as they are.
        if (screenSize != null && (expandProperties.getWidthDp() == -1 ||
                expandProperties.getHeightDp() == -1)) {
            // Unset width or height falls back to the screen size.
            return new MraidExpandProperties(
                    screenSize.getWidthDp(),
                    screenSize.getHeightDp(),
                    expandProperties.isUseCustomClose(),
                    expandProperties.isModal());
        } else {
            return expandProperties;
        }
    }

    @JavascriptInterface
    public void setExpandProperties(String json) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Set expand properties: " + json);
        }
        try {
            MraidExpandProperties newExpandProperties = MraidExpandProperties.createFromJson(json);
            // Copies the parsed values into the existing object, so the instance shared with
            // useCustomClose stays the same. A parse failure leaves the old values untouched.
            expandProperties.set(newExpandProperties);
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid expand properties json.", e);
            }
            String actionName = "setExpandProperties";
            String msg = "Invalid argument.";
            // Sent directly through the proxy, so the creative gets this error even while the
            // bridge is loading.
            adCreativeView.injectJavascript("mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");");
        }
    }

    @JavascriptInterface
    public String getOrientationProperties() {
        String json = null;
        if (orientationProperties != null) {
            try {
                json = orientationProperties.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Can't write orientation properties to json.", e);
                }
            }
        }
        return json;
    }

    @JavascriptInterface
    public void setOrientationProperties(String json) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Set orientation properties: " + json);
        }
        try {
            MraidOrientationProperties newOrientationProperties = MraidOrientationProperties.createFromJson(json);
            // Values are stored in every state, but they are applied to the view only by the check
            // below.
            orientationProperties.set(newOrientationProperties);

            // Because && binds tighter than ||, this reads as: an interstitial in default, or any
            // placement in expanded. Elsewhere the new values wait until a later call here.
            if ((adType.equals(AdType.INTERSTITIAL) && state.equals(stateDefault)) || state.equals(stateExpanded)) {
                adCreativeView.setOrientation(orientationProperties.isAllowOrientationChange(),
                        orientationProperties.getForceOrientation());
            }
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid orientation properties json.", e);
            }
            String actionName = "setOrientationProperties";
            String msg = "Invalid argument.";
            adCreativeView.injectJavascript("mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");");
        }
    }

    @JavascriptInterface
    public String getResizeProperties() {
        String json = null;
        if (resizeProperties != null) {
            try {
                json = resizeProperties.toJson();
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Invalid resize properties.", e);
                }
            }
        }
        return json;
    }

    @JavascriptInterface
    public void setResizeProperties(String json) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Set resize properties: " + json);
        }
        try {
            MraidResizeProperties newResizeProperties = MraidResizeProperties.createFromJson(json);
            // The first successful call keeps the parsed object itself. Later calls copy their
            // values into it, and a failed parse leaves earlier values in place.
            if (resizeProperties == null) {
                resizeProperties = newResizeProperties;
            } else {
                resizeProperties.set(newResizeProperties);
            }
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Invalid resize properties json.", e);
            }
            String actionName = "setResizeProperties";
            String msg = "Invalid argument.";
            adCreativeView.injectJavascript("mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");");
        }
    }

    @JavascriptInterface
    public void useCustomClose(boolean flag) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Use custom close: " + flag);
        }
        // Updates the view's close button at once and records the flag, so a later expand passes
        // the same flag to startExpand.
        adCreativeView.useCustomClose(flag);
        expandProperties.setUseCustomClose(flag);
    }

    @JavascriptInterface
    public boolean supports(String featureName) {
        boolean result = false;
        // The loop does not stop at the first match, and the result is true if any supported
        // feature has this name.
        for (Feature feature : supportedFeatures) {
            if (feature.getName().equals(featureName)) {
                result = true;
            }
        }
        return result;
    }

    @JavascriptInterface
    public void storePicture(String uri) {
        // Checks the configured feature set by enum value. If the feature is missing, the error
        // goes straight to the creative.
        if (isFeatureSupported(Feature.STORE_PICTURE)) {
            adCreativeView.storePicture(uri);
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Feature " + Feature.STORE_PICTURE.getName() + " is not supported.");
            }
            String actionName = "storePicture";
            String msg = "Feature " + Feature.STORE_PICTURE.getName() + " is not supported.";
            adCreativeView.injectJavascript("mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");");
        }
    }

    @JavascriptInterface
    public void createCalendarEvent(String json) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Create calendar event. parameters: " + json);
        }
        // The JSON is handed to the view unparsed. Only the feature check is done here.
        if (isFeatureSupported(Feature.CALENDAR)) {
            adCreativeView.createCalendarEvent(json);
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Feature " + Feature.CALENDAR.getName() + " is not supported.");
            }
            String actionName = "createCalendarEvent";
            String msg = "Feature " + Feature.CALENDAR.getName() + " is not supported.";
            adCreativeView.injectJavascript("mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");");
        }
    }

    @JavascriptInterface
    public void playVideo(String uri) {
        // Same state rule as open: refused in loading and hidden, where the error is subject to
        // notifyMraid's gating.
        boolean validState = !(state.equals(stateLoading) || state.equals(stateHidden));
        if (validState) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Play video. uri: " + uri);
            }
            adCreativeView.playVideo(uri);
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "playVideo called in wrong state. state: " + state.getName());
            }
            notifyError("Called in wrong state " + state.getName(), "playVideo");
        }
    }

    @JavascriptInterface
    public void onMraidInjected() {
        // Accepted only while loading. Later calls are logged and ignored, so mraidInjected cannot
        // be set after startup.
        boolean validState = state.equals(stateLoading);
        if (validState) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "On mraid injected.");
            }
            mraidInjected = true;
            // The debug script runs only when both the runtime debug flag and the compile-time
            // constant are true.
            if (debug && DEBUG_INJECT_MRAID_DEBUG_SCRIPT) {
                injectMraidDebugScript();
            }
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "onMraidInjected called in wrong state. state: " + state.getName());
            }
        }
    }

    @JavascriptInterface
    public void onAdCreativeViewLoaded() {
        // Accepted once while loading. A second call, or any call after loading, is only logged.
        boolean validState = state.equals(stateLoading) && !adCreativeViewLoaded;
        if (validState) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "On ad view loaded.");
            }
            // The Handler(Callback) constructor binds to the looper of the calling thread, and
            // getHandler returns null until this line runs.
            handler = new Handler(this);
            // Both requests are posted to the main thread, so they run after this method returns
            // and after the flag below has been set.
            adCreativeView.requestMraidViewableUpdate();
            adCreativeView.requestMraidMeasurementsUpdate();
            adCreativeViewLoaded = true;
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this, "onAdCreativeViewLoaded called in wrong state. state: " + state.getName() + ", adCreativeViewLoaded: " + adCreativeViewLoaded);
            }
        }
    }

    @JavascriptInterface
    public void updatePositions(String json) {
        // Reads as: not loading, or loading with the view already loaded. Updates that arrive
        // before onAdCreativeViewLoaded are dropped.
        boolean validState = (state.equals(stateLoading) && adCreativeViewLoaded) || !state.equals(stateLoading);
        if (validState) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Update positions: " + json);
            }

            // These locals shadow the fields of the same names. The fields are read and written
            // below only through this.
            MraidPosition defaultPosition = null;
            MraidPosition currentPosition = null;
            MraidSize maxSize = null;
            MraidSize screenSize = null;
            boolean success = false;

            // Every field is parsed before any is stored, so a missing key or bad value leaves all
            // stored measurements unchanged.
            try {
                JSONObject jsonObj = new JSONObject(json);
                defaultPosition = MraidPosition.createFromJsonObj(jsonObj.getJSONObject(JSON_DEFAULT_POSITION));
                currentPosition = MraidPosition.createFromJsonObj(jsonObj.getJSONObject(JSON_CURRENT_POSITION));
                maxSize = MraidSize.createFromJsonObj(jsonObj.getJSONObject(JSON_MAX_SIZE));
                screenSize = MraidSize.createFromJsonObj(jsonObj.getJSONObject(JSON_SCREEN_SIZE));
                success = true;
            } catch (JSONException e) {
                if (Logger.isLoggable(Log.ASSERT)) {
                    Logger.wtf(this, "Failed to unpack json with positions.", e);
                }
            }

            if (success) {
                // Only the very first update is checked. For example, a first update with a
                // current height of 0 is ignored and the bridge stays loading, while a later
                // update with height 0 is stored.
                boolean firstUpdatePositions = this.currentPosition == null;
                boolean damagedHeight = currentPosition.getHeightDp() == 0;
                boolean ignore = firstUpdatePositions && damagedHeight;
                if (!ignore) {
                    MraidPosition prevPosition = this.currentPosition;
                    MraidPosition prevDefaultPosition = this.defaultPosition;

                    this.currentPosition = currentPosition;
                    this.defaultPosition = defaultPosition;
                    this.maxSize = maxSize;
                    this.screenSize = screenSize;

                    // True on the first accepted update, and later when the width or height of
                    // either position changes. For example, current 320x50 to 320x250 sends a size
                    // change, while a move to a new x or y with the same size does not.
                    boolean sizeChanged = prevPosition == null ||
                            prevPosition.getWidthDp() != currentPosition.getWidthDp() ||
                            prevPosition.getHeightDp() != currentPosition.getHeightDp() ||
                            prevDefaultPosition == null ||
                            prevDefaultPosition.getWidthDp() != defaultPosition.getWidthDp() ||
                            prevDefaultPosition.getHeightDp() != defaultPosition.getHeightDp();

                    if (sizeChanged) {
                        // On the first accepted update the state is still loading, so notifyMraid
                        // drops this event. The creative learns the size later through
                        // getCurrentPosition or a later change.
                        notifyMraid("mraid._notifySizeChange(" + currentPosition.getWidthDp() + ", " + currentPosition.getHeightDp() + ");");
                    }
                    // Moves to default only after the new measurements are stored, so getters
                    // called once the creative is ready return real values.
                    if (state.equals(stateLoading) && adCreativeViewLoaded) {
                        initialize();
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void onViewableChange(boolean newViewable) {
        // Same gate as updatePositions: while loading, viewability is ignored until the view has
        // loaded.
        boolean validState = (state.equals(stateLoading) && adCreativeViewLoaded) || !state.equals(stateLoading);
        if (validState) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "On viewable change: " + newViewable);
            }
            // Only a change in value is sent, so repeated reports of the same value produce no
            // events.
            if (this.viewable != newViewable) {
                this.viewable = newViewable;
                notifyMraid("mraid._notifyViewableChange(" + Boolean.toString(viewable) + ");");
            }
        }
    }

    @JavascriptInterface
    public void notifyError(String msg, String actionName) {
        // The message and action are placed into the script as given, and the script is dropped
        // while loading or before mraid is injected.
        notifyMraid("mraid._notifyError(\"" + msg + "\", \"" + actionName + "\");");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // An unknown what code does nothing, and the method still reports the message as handled.
        switch (msg.what) {
            case MSG_UPDATE_POSITIONS:
                updatePositions((String) msg.obj);
                break;
            case MSG_VIEWABLE_CHANGE:
                onViewableChange((Boolean) msg.obj);
                break;
            case MSG_CLOSE:
                close();
                break;
            case MSG_NOTIFY_ERROR:
                // MSG_NOTIFY_ERROR carries a String array of at least two entries: the message
                // first and the action name second.
                String[] params = (String[]) msg.obj;
                String message = params[0];
                String actionName = params[1];
                notifyError(message, actionName);
                break;
        }

        return true;
    }

    /**
     * Params are passed on unchanged to the new state's enter. EXPAND expects expand properties
     * and an optional URL, and RESIZE expects resize properties.
     */
    public void performAction(Action action, Object... params) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Performing action: " + action.getName() + ", state: " + (state != null ? state.getName() : "null"));
        }
        StateTransition transition = null;
        // Checks every row, and since each pair is listed once at most, there is at most one
        // match.
        for (StateTransition t : stateMachine) {
            if (t.getInState().equals(state) && t.getAction().equals(action)) {
                transition = t;
            }
        }
        if (transition != null) {
            if (transition.isTriggerStateChange()) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(this, "State change from " + transition.getInState().getName() + " to " + transition.getOutState().getName());
                }
                // For a self-transition such as resized to resized, exit is skipped and only enter
                // runs again. A second resize therefore calls startResize with the new values
                // without calling finishResize first.
                if (!transition.getInState().equals(transition.getOutState())) {
                    state.exit();
                }
                // The state is set before the event is built, so the event names the new state.
                // When loading becomes default, notifyMraid is no longer blocked by the loading
                // state, and the stateChange to default is sent just before ready.
                state = transition.getOutState();
                notifyMraid("mraid._notifyStateChange(\"" + state.getName() + "\");");
                state.enter(params);
            }
        } else {
            // Injected directly rather than through notifyMraid, so this error reaches the
            // creative in any state.
            String msg = "Can't perform " + action.getName() + " while in " + state.getName() + " state.";
            adCreativeView.injectJavascript("mraid._notifyError(\"" + msg + "\", \"" + action.getName() + "\");");
        }
    }

    /**
     * enter receives the params given to performAction. exit runs only when the state is left for
     * a different one.
     */
    private interface State {
        String getName();

        void enter(Object... params);

        void exit();
    }

    /**
     * Both hooks are empty. The loading state only blocks actions and, through notifyMraid,
     * outgoing events.
     */
    private class StateLoading implements State {
        @Override
        public String getName() {
            return "loading";
        }

        @Override
        public void enter(Object... params) {
        }

        @Override
        public void exit() {
        }
    }

    private class StateDefault implements State {
        /**
         * True once default has been entered, so ready is sent only on the first entry. Returning
         * from expanded or resized does not send it again.
         */
        private boolean readySent;

        @Override
        public String getName() {
            return "default";
        }

        @Override
        public void enter(Object... params) {
            if (!readySent) {
                readySent = true;
                notifyMraid("mraid._notifyReady();");
            }
        }

        @Override
        public void exit() {
        }
    }

    /**
     * Expanded is entered from default or resized, and is left only through close, which returns
     * to default.
     */
    private class StateExpanded implements State {
        @Override
        public String getName() {
            return "expanded";
        }

        @Override
        public void enter(Object... params) {
            // params[0] must be MraidExpandProperties, as expand passes it. Widths and heights are
            // converted from dp to pixels with Utils.dpToPx before going to the view.
            MraidExpandProperties expandProperties = (MraidExpandProperties) params[0];
            String url = null;
            if (params.length > 1) {
                url = (String) params[1];
            }
            int width = Utils.dpToPx(expandProperties.getWidthDp());
            int height = Utils.dpToPx(expandProperties.getHeightDp());
            boolean useCustomClose = expandProperties.isUseCustomClose();
            adCreativeView.startExpand(url, width, height, useCustomClose);
        }

        @Override
        public void exit() {
            // Posted to the main thread before the return to default calls the next state's enter.
            adCreativeView.finishExpand();
        }
    }

    /**
     * Entered from default by resize, and entered again by each resize while resized. It is left
     * by close for default or by expand for expanded.
     */
    private class StateResized implements State {
        @Override
        public String getName() {
            return "resized";
        }

        @Override
        public void enter(Object... params) {
            // params[0] must be MraidResizeProperties, which resize() passes only when they are
            // not null.
            MraidResizeProperties resizeProperties = (MraidResizeProperties) params[0];
            int offsetX = Utils.dpToPx(resizeProperties.getOffsetXDp());
            int offsetY = Utils.dpToPx(resizeProperties.getOffsetYDp());
            int width = Utils.dpToPx(resizeProperties.getWidthDp());
            int height = Utils.dpToPx(resizeProperties.getHeightDp());
            // The custom close position becomes a gravity value that places the close button.
            int closeButtonGravity = resizeProperties.getCustomClosePosition().getGravity();
            boolean allowOffscreen = resizeProperties.isAllowOffscreen();
            adCreativeView.startResize(offsetX, offsetY, width, height, closeButtonGravity, allowOffscreen);
        }

        @Override
        public void exit() {
            adCreativeView.finishResize();
        }
    }

    private class StateHidden implements State {
        /**
         * Keeps hide from being posted twice if hidden is entered again. Since no transition
         * leaves hidden, exit does not run with the table as it stands.
         */
        private boolean hidden;

        @Override
        public String getName() {
            return "hidden";
        }

        @Override
        public void enter(Object... params) {
            if (!hidden) {
                adCreativeView.hide();
                hidden = true;
            }
        }

        @Override
        public void exit() {
            hidden = false;
        }
    }

    /**
     * Each action's name is used in log lines and as the action name in injected error events.
     */
    private enum Action {
        INITIALIZE("initialize"),
        EXPAND("expand"),
        RESIZE("resize"),
        CLOSE("close");

        private String name;

        private Action(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * When the trigger flag is false, the action is accepted in inState but changes nothing and
     * sends nothing.
     */
    private class StateTransition {
        private State inState;
        private Action action;
        private State outState;
        private boolean triggerStateChange;

        public StateTransition(State inState, Action action, State outState, boolean triggerStateChange) {
            this.inState = inState;
            this.action = action;
            this.outState = outState;
            this.triggerStateChange = triggerStateChange;
        }

        public State getInState() {
            return inState;
        }

        public Action getAction() {
            return action;
        }

        public State getOutState() {
            return outState;
        }

        public boolean isTriggerStateChange() {
            return triggerStateChange;
        }
    }

    /**
     * The string names must match what the creative passes to supports(), for example
     * "storePicture".
     */
    public enum Feature {
        SMS("sms"),
        TEL("tel"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture"),
        INLINE_VIDEO("inlineVideo");

        private String name;

        private Feature(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Each method wraps its arguments in a Runnable posted to the main looper, so view calls run
     * in the order they were posted and never on the caller's thread.
     */
    private class AdCreativeViewThreadSafeProxy {
        private AdCreativeView adCreativeView;
        private Handler handler;

        public AdCreativeViewThreadSafeProxy(AdCreativeView adCreativeView) {
            this.adCreativeView = adCreativeView;
            // Bound explicitly to the main looper, whatever thread builds the bridge.
            handler = new Handler(Looper.getMainLooper());
        }

        public void openUrl(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.openUrl(url);
                }
            });
        }

        public void startExpand(final String url, final int width, final int height, final boolean useCustomClose) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.startExpand(url, width, height, useCustomClose);
                }
            });
        }

        public void finishExpand() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.finishExpand();
                }
            });
        }

        public void startResize(final int offsetX, final int offsetY,
                                final int width, final int height, final int closeButtonGravity, final boolean allowOffscreen) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.startResize(offsetX, offsetY, width, height, closeButtonGravity, allowOffscreen);
                }
            });
        }

        public void finishResize() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.finishResize();
                }
            });
        }

        public void setOrientation(final boolean allowOrientationChange, final MraidForceOrientation forceOrientation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.setOrientation(allowOrientationChange, forceOrientation);
                }
            });
        }

        public void hide() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.hide();
                }
            });
        }

        public void storePicture(final String uri) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.storePicture(uri);
                }
            });
        }

        public void createCalendarEvent(final String calendarEvent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.createCalendarEvent(calendarEvent);
                }
            });
        }

        public void playVideo(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.playVideo(url);
                }
            });
        }

        public void injectJavascript(final String script) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.injectJavascript(script);
                }
            });
        }

        public void requestMraidViewableUpdate() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.requestMraidViewableUpdate();
                }
            });
        }

        public void requestMraidMeasurementsUpdate() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adCreativeView.requestMraidMeasurementsUpdate();
                }
            });
        }

        public void useCustomClose(final boolean flag) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The creative's useCustomClose becomes the view's close button flag.
                    adCreativeView.setCustomCloseButtonFlag(flag);
                }
            });
        }
    }

    /**
     * Registers console listeners for ready, stateChange, viewableChange, sizeChange and error,
     * and adds printInfo and printSizeInfo helpers to the mraid object. They read back state
     * through this bridge's getters.
     */
    private void injectMraidDebugScript() {
        String s = "";
        s += "console.debug('Init state: ' + mraid.getState());";
        s += "mraid.addEventListener('ready', function() { console.debug('Ready!'); mraid.printInfo(); });";
        s += "mraid.addEventListener('stateChange', function(state) { console.debug('State changed to: ' + state); });";
        s += "mraid.addEventListener('viewableChange', function (viewable) { console.debug('Viewable: ' + viewable); });";
        s += "mraid.addEventListener('sizeChange', function (width, height) { console.debug('SizeChange   : ' + width + ', ' + height); });";
        s += "mraid.addEventListener('error', function (msg, action) { console.error('Action: ' + action + ', Message: ' + msg); });";
        s += "mraid.printInfo = function() {";
        s += "  console.debug('Mraid info:');";
        s += "  console.debug('|- version    : ' + mraid.getVersion());";
        s += "  console.debug('|- type       : ' + mraid.getPlacementType());";
        s += "  console.debug('|- state      : ' + mraid.getState());";
        s += "  console.debug('|- viewable   : ' + mraid.isViewable());";
        s += "  console.debug('|- defaultPos : ' + JSON.stringify(mraid.getDefaultPosition()));";
        s += "  console.debug('|- curPos     : ' + JSON.stringify(mraid.getCurrentPosition()));";
        s += "  console.debug('|- maxSize    : ' + JSON.stringify(mraid.getMaxSize()));";
        s += "  console.debug('|- screenSize : ' + JSON.stringify(mraid.getScreenSize()));";
        s += "  console.debug('|- expandProps: ' + JSON.stringify(mraid.getExpandProperties()));";
        s += "  console.debug('|- resizeProps: ' + JSON.stringify(mraid.getResizeProperties()));";
        s += "  console.debug('|- supports   : ' + 'sms          - ' + mraid.supports('sms'));";
        s += "  console.debug('|- supports   : ' + 'tel          - ' + mraid.supports('tel'));";
        s += "  console.debug('|- supports   : ' + 'calendar     - ' + mraid.supports('calendar'));";
        s += "  console.debug('|- supports   : ' + 'storePicture - ' + mraid.supports('storePicture'));";
        s += "  console.debug('`- supports   : ' + 'inlineVideo  - ' + mraid.supports('inlineVideo'));";
        s += "};";
        s += "mraid.printSizeInfo = function() {";
        s += "  console.debug('Mraid size info:');";
        s += "  console.debug('|- defaultPos : ' + JSON.stringify(mraid.getDefaultPosition()));";
        s += "  console.debug('|- curPos     : ' + JSON.stringify(mraid.getCurrentPosition()));";
        s += "  console.debug('|- maxSize    : ' + JSON.stringify(mraid.getMaxSize()));";
        s += "  console.debug('`- screenSize : ' + JSON.stringify(mraid.getScreenSize()));";
        s += "};";
        // Called from onMraidInjected, so the listeners are in place before the bridge leaves
        // loading and sends ready.
        adCreativeView.injectJavascript(s);
    }

    /**
     * Compares enum values, unlike supports(), which compares the string name the creative sends.
     */
    private boolean isFeatureSupported(Feature feature) {
        boolean result = false;
        for (Feature f : supportedFeatures) {
            if (f.equals(feature)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Drops the script while loading or before onMraidInjected. Because ready is sent only on the
     * first entry to default, onMraidInjected must come before the first accepted updatePositions,
     * or the creative never receives ready.
     */
    private void notifyMraid(String script) {
        if (!state.equals(stateLoading) && mraidInjected) {
            adCreativeView.injectJavascript(script);
        }
    }

    /**
     * Null until onAdCreativeViewLoaded. Messages sent to it are handled by handleMessage using
     * the MSG_* codes.
     */
    public Handler getHandler() {
        return handler;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Read in onMraidInjected, so it must be set before the mraid script reports injection to have
     * any effect.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
