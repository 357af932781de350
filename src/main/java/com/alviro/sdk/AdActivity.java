/*
 * Hosts a full-screen, title-less activity that runs one command chosen by an id in its launching
 * intent. The command can show an ad creative or a native video interstitial, open a URL, create a
 * calendar event or open a WebView window. Lifecycle calls are forwarded to that command. Progress
 * is reported to the ad through broadcasts tagged with the intent's communication token: present
 * screen on creation, dismiss screen when the activity closes, and leave application from commands
 * that hand off to other apps. A static check verifies that the manifest declares this activity
 * with the configuration changes it must handle in place.
 */
package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alviro.sdk.AdCreativeView.Listener.Reason;

/**
 * This class is used to show full-screen ads. It notifies its state back to
 * the ad through broadcasts.
 */
public class AdActivity extends Activity {

	/**
	 * Token meaning there is no receiver. It is the default when the intent lacks a token, and
	 * notifyReceiver sends nothing for it.
	 */
	static final int COMMUNICATION_TOKEN_INVALID = -1;
	/**
	 * Command ids read from the INTENT_EXTRA_COMMAND_ID extra; onCreate maps each one to its
	 * Command class.
	 */
	static final int COMMAND_SHOW_AD_CREATIVE_VIEW = 0;
	static final int COMMAND_SHOW_OPEN_URL = 1;
	static final int COMMAND_CREATE_CALENDAR_EVENT = 2;
	static final int COMMAND_OPEN_WEBVIEW_WINDOW = 3;
	static final int COMMAND_SHOW_NATIVE_VIDEO_INTERSTITIAL = 4;

	/**
	 * Values carried in the ACTION_NOTIFICATION_NAME extra of notification broadcasts.
	 */
	static final String NOTIFICATION_PRESENT_SCREEN = "PresentScreen";
	static final String NOTIFICATION_DISMISS_SCREEN = "DismissScreen";
	static final String NOTIFICATION_LEAVE_APPLICATION = "LeaveApplication";
	static final String NOTIFICATION_REFRESH_SCREEN = "RefreshScreen";

	/**
	 * Extra keys and action names, all built from PREFIX in the static block below.
	 */
	static final String INTENT_EXTRA_COMMAND_ID;
	static final String INTENT_EXTRA_COMMUNICATION_TOKEN;
	static final String INTENT_EXTRA_REASON;

	static final String ACTION_NOTIFICATION;
	static final String ACTION_NOTIFICATION_NAME;
	static final String ACTION_NOTIFICATION_PARAMETER;
	static final String ACTION_EXTRA_COMMUNICATION_TOKEN;

	/**
	 * Prefix keeps extra and action names unique, e.g. "com.alviro.sdk.AdActivity.CommandId".
	 */
	private static final String PREFIX = AdActivity.class.getCanonicalName()
			+ '.';

	/**
	 * Bit mask of the configuration changes the manifest entry must declare.
	 * requiredConfigChangesString holds the same set in manifest syntax for error messages.
	 */
	private static int requiredConfigChanges;

	/**
	 * This initializer must stay above the static block, which appends to the field.
	 */
	private static String requiredConfigChangesString = "";
	static {
		// Static initializers run in textual order, so PREFIX, declared above, is already set when
		// these keys are built.
		INTENT_EXTRA_COMMAND_ID = PREFIX + "CommandId";
		INTENT_EXTRA_COMMUNICATION_TOKEN = PREFIX + "CommunicationToken";
		INTENT_EXTRA_REASON = PREFIX + "Reason";

		ACTION_NOTIFICATION = PREFIX + "Notification";
		ACTION_NOTIFICATION_NAME = PREFIX + "Name";
		ACTION_NOTIFICATION_PARAMETER = PREFIX + "Parameter";
		ACTION_EXTRA_COMMUNICATION_TOKEN = PREFIX + "CommunicationToken";

		requiredConfigChanges |= ActivityInfo.CONFIG_KEYBOARD;
		requiredConfigChangesString += "keyboard";

		requiredConfigChanges |= ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
		requiredConfigChangesString += "|keyboardHidden";

		requiredConfigChanges |= ActivityInfo.CONFIG_ORIENTATION;
		requiredConfigChangesString += "|orientation";

		requiredConfigChanges |= ActivityInfo.CONFIG_UI_MODE;
		requiredConfigChangesString += "|uiMode";

		requiredConfigChanges |= ActivityInfo.CONFIG_SCREEN_LAYOUT;
		requiredConfigChangesString += "|screenLayout";

		// The screen size flags are added last, by a helper that checks the API level.
		addHoneycombRequiredConfigChanges();
	}

	/**
	 * Read from the launching intent in onCreate and reused for every broadcast this activity
	 * sends.
	 */
	private int communicationToken;
	private Reason reason;
	private Command command;

	/**
	 * One full-screen behavior run by this activity. initialize returns false when the command
	 * cannot start, and onCreate then finishes the activity.
	 */
	interface Command {
		boolean initialize(AdActivity activity, FrameLayout root,
				Intent intent, int communicationToken, Reason reason);

		void onResume();

		void onPause();

		void onBackPressed();

		void onWindowFocusChanged(boolean hasFocus);

		void onConfigurationChanged(Configuration newConfig);
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature is requested before setContentView below, which the platform
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The root frame fills the window and is handed to the command, which places its views in
		// it.
		FrameLayout layout = new FrameLayout(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(layoutParams);
		setContentView(layout);

		Intent intent = getIntent();
		// A missing command id defaults to -1, which matches no case and leads to the
		// invalid-command path.
		int commandId = intent.getIntExtra(INTENT_EXTRA_COMMAND_ID, -1);
		communicationToken = intent.getIntExtra(
				INTENT_EXTRA_COMMUNICATION_TOKEN, COMMUNICATION_TOKEN_INVALID);
		reason = Reason.valueOf(intent.getStringExtra(INTENT_EXTRA_REASON));

		// Present screen is announced before the command is built, so each failure path below
		// sends a matching dismiss screen.
		notifyReceiver(communicationToken, NOTIFICATION_PRESENT_SCREEN,
				reason.toString());

		switch (commandId) {
			case COMMAND_SHOW_AD_CREATIVE_VIEW:
				command = new AdActivityShowAdCreativeView();
				break;
			case COMMAND_SHOW_NATIVE_VIDEO_INTERSTITIAL:
				command = new AdActivityShowNativeVideoInterstitial();
				break;
			case COMMAND_SHOW_OPEN_URL:
				command = new AdActivityOpenUrl();
				break;
			case COMMAND_CREATE_CALENDAR_EVENT:
				command = new AdActivityCreateCalendarEvent();
				break;
			case COMMAND_OPEN_WEBVIEW_WINDOW:
				command = new AdActivityOpenWebViewWindow();
				break;
		}

		if (command != null) {
			boolean ok = command.initialize(this, layout, getIntent(),
					communicationToken, reason);
			if (!ok) {
				if (Logger.isLoggable(Log.WARN)) {
					Logger.w(this, "Failed to initialize ad activity. commandId: " + commandId);
				}
				finish();
				notifyReceiver(communicationToken,
						NOTIFICATION_DISMISS_SCREEN, reason.toString());
			}
		} else {
			if (Logger.isLoggable(Log.ASSERT)) {
				Logger.wtf(this, "Invalid command. commandId: " + commandId);
			}
			finish();
			notifyReceiver(communicationToken,
					NOTIFICATION_DISMISS_SCREEN, reason.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		command.onResume();
	}

	@Override
	protected void onPause() {
		command.onPause();
		// isFinishing tells a real close apart from going to the background, such as when a
		// command opens a browser. Dismiss screen is therefore sent only when the activity is
		// closing.
		if (isFinishing()) {
			notifyReceiver(communicationToken,
					NOTIFICATION_DISMISS_SCREEN, reason.toString());
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// ignore back key
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		command.onWindowFocusChanged(hasFocus);
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		command.onConfigurationChanged(newConfig);
	}

	/**
	 * Broadcasts ACTION_NOTIFICATION with the name, the optional parameter and the token, so a
	 * receiver can pick out notifications meant for its own ad. Nothing is sent when the token is
	 * invalid.
	 */
	void notifyReceiver(int communicationToken, String name,
			String parameter) {

		if (communicationToken != COMMUNICATION_TOKEN_INVALID) {
			Intent intent = new Intent();
			intent.setAction(ACTION_NOTIFICATION);
			intent.putExtra(ACTION_NOTIFICATION_NAME, name);
			if (parameter != null) {
				intent.putExtra(ACTION_NOTIFICATION_PARAMETER,
						parameter);
			}
			intent.putExtra(ACTION_EXTRA_COMMUNICATION_TOKEN,
					communicationToken);
			sendBroadcast(intent);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static void addHoneycombRequiredConfigChanges() {
		// Screen size flags exist only from API 13.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			requiredConfigChanges |= ActivityInfo.CONFIG_SCREEN_SIZE;
			requiredConfigChanges |= ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE;
		}
		requiredConfigChangesString += "|screenSize";

		requiredConfigChangesString += "|smallestScreenSize";

	}

	/**
	 * Throws a RuntimeException in three cases: the package info cannot be read, the manifest has
	 * no entry for this activity, or the entry's configChanges lack a required bit. The
	 * manifest-entry and configChanges messages include a manifest snippet to copy.
	 */
	static void assertManifestConfigurationIsValid(Context context) {
		boolean requiredConfigChangesAreSet = true;
		PackageInfo packageInfo = null;
		String activityName = AdActivity.class.getCanonicalName();
		String packageName = context.getPackageName();

		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"Failed to find package info. package: " + packageName, e);
		}

		ActivityInfo activityInfo = findActivityInfo(
				AdActivity.class.getCanonicalName(), packageInfo);

		if (activityInfo == null) {
			String message = "AndroidManifest.xml is missing "
					+ AdActivity.class.getCanonicalName()
					+ " declaration\n"
					+ "Please add below config to your AndroidManifest.xml:\n"
					+ validManifestConfig();
			throw new RuntimeException(message);
		}

		// Masking keeps only the required bits, so any missing bit makes the result differ. For
		// example, a manifest declaring only keyboard|orientation masks to those two bits, which
		// is not equal to the full mask.
		if ((activityInfo.configChanges & requiredConfigChanges) != requiredConfigChanges) {
			requiredConfigChangesAreSet = false;
		}

		if (!requiredConfigChangesAreSet) {
			String message = activityName
					+ " is not properly configured in AndroidManifest.xml. Please add below config to your AndroidManifest.xml:\n"
					+ validManifestConfig();
			throw new RuntimeException(message);
		}
	}

	/**
	 * Linear search by fully qualified name; returns null when no activity matches.
	 */
	private static ActivityInfo findActivityInfo(String activityName,
			PackageInfo packageInfo) {
		ActivityInfo activityInfo = null;

		for (ActivityInfo ai : packageInfo.activities) {
			if (ai.name.equals(activityName)) {
				activityInfo = ai;
				break;
			}
		}
		return activityInfo;
	}

	/**
	 * Builds the activity element text used in error messages from the canonical class name and
	 * requiredConfigChangesString.
	 */
	private static String validManifestConfig() {
		String className = AdActivity.class.getCanonicalName();
		String config = "<activity";

		config += "    android:name=\"" + className + "\"";
		config += "    android:configChanges=\""
				+ requiredConfigChangesString
				+ "\" />";

		return config;
	}

}
