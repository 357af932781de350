/*
 * Launches AdActivity and follows the screens it shows by listening for its broadcasts. show
 * registers a receiver for AdActivity's notification action and starts the activity with the
 * caller's bundle, a command id, a reason and a random token made once per instance. close
 * broadcasts a close action within the app's package carrying the same token. The receiver ignores
 * broadcasts with any other token. It counts PresentScreen against DismissScreen in screenDepth,
 * and when the count falls back to zero it unregisters itself and clears showing. Notifications
 * with a parseable reason go to the Listener, and unknown names go to onCustomNotification.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.security.SecureRandom;

class AdActivityPresenter {
    private Context context;
    private boolean showing;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastReceiverIntentFilter;
    private Listener listener;
    private int screenDepth;
    /**
     * Fixed for the life of the presenter and used both on outgoing intents and in the receiver
     * check, so two presenters do not act on each other's broadcasts.
     */
    private final int communicationToken = createCommunicationToken();

    public AdActivityPresenter(Context context) {
        this.context = context;
        broadcastReceiver = createBroadcastReceiver();
        broadcastReceiverIntentFilter = createBroadcastReceiverIntentFilter();
    }

    public void show(int commandId, Bundle bundle, AdCreativeView.Listener.Reason reason) {
        // Stays true until a DismissScreen brings screenDepth back to zero.
        showing = true;
        // The receiver is registered before the activity starts, so notifications sent as soon as
        // it starts are not missed; it is unregistered only in onReceive.
        context.registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
        Intent intent = new Intent(context, AdActivity.class);
        // The bundle goes in first, so the command id, token and reason extras below replace any
        // keys of the same name in it.
        intent.putExtras(bundle);
        intent.putExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, commandId);
        intent.putExtra(AdActivity.INTENT_EXTRA_COMMUNICATION_TOKEN, getCommunicationToken());
        // The reason travels as its enum name; parseReason on the receiving side turns it back
        // with valueOf.
        intent.putExtra(AdActivity.INTENT_EXTRA_REASON, reason.toString());
        Utils.startActivity(context, intent);
    }

    public boolean isShowing() {
        return showing;
    }

    public void close() {
        Intent intent = new Intent();
        intent.setAction(AdActivityShowAdCreativeView.ACTION_CLOSE);
        // Limiting the broadcast to this app's package keeps it inside the app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(AdActivity.ACTION_EXTRA_COMMUNICATION_TOKEN, getCommunicationToken());
        context.sendBroadcast(intent);
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // A missing token extra reads as COMMUNICATION_TOKEN_INVALID, which
                // createCommunicationToken never produces, so untagged broadcasts never match.
                int actCommToken = intent.getIntExtra(AdActivity.ACTION_EXTRA_COMMUNICATION_TOKEN, AdActivity.COMMUNICATION_TOKEN_INVALID);
                if (actCommToken == getCommunicationToken()) {
                    String notificationName = intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_NAME);
                    // A token match without a notification name is ignored.
                    if (notificationName == null) {
                        return;
                    }
                    if (notificationName.equals("PresentScreen")) {
                        if (listener != null) {
                            // A missing or unknown reason skips the callback only; screenDepth
                            // below is still raised, and it is raised even with no listener set.
                            AdCreativeView.Listener.Reason reason = parseReason(intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            if (reason != null) {
                                listener.onPresentScreen(AdActivityPresenter.this, reason);
                            }
                        }
                        screenDepth++;
                    } else if (notificationName.equals("RefreshScreen")) {
                        if (listener != null) {
                            AdCreativeView.Listener.Reason reason = parseReason(intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            if (reason != null) {
                                listener.onRefreshScreen(AdActivityPresenter.this, reason);
                            }
                        }
                    } else if (notificationName.equals("DismissScreen")) {
                        // Example: two PresentScreen then one DismissScreen leave depth 1 and the
                        // receiver stays; the second DismissScreen reaches 0, unregisters and
                        // clears showing before the listener runs, so the listener already sees
                        // isShowing() return false.
                        screenDepth--;
                        if (screenDepth == 0) {
                            context.unregisterReceiver(broadcastReceiver);
                            showing = false;
                        }
                        if (listener != null) {
                            AdCreativeView.Listener.Reason reason = parseReason(intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            if (reason != null) {
                                listener.onDismissScreen(AdActivityPresenter.this, reason);
                            }
                        }
                    } else if (notificationName.equals("LeaveApplication")) {
                        if (listener != null) {
                            AdCreativeView.Listener.Reason reason = parseReason(intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                            if (reason != null) {
                                listener.onLeaveApplication(AdActivityPresenter.this, reason);
                            }
                        }
                    } else {
                        // Custom notifications get the raw parameter string, which may be null.
                        if (listener != null) {
                            listener.onCustomNotification(AdActivityPresenter.this, notificationName, intent.getStringExtra(AdActivity.ACTION_NOTIFICATION_PARAMETER));
                        }
                    }
                }
            }
        };
    }

    private IntentFilter createBroadcastReceiverIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AdActivity.ACTION_NOTIFICATION);
        return intentFilter;
    }

    private int getCommunicationToken() {
        return communicationToken;
    }

    private static int createCommunicationToken() {
        SecureRandom random = new SecureRandom();
        int token;
        // Redraws until the token differs from the value a missing extra reads as, so a real token
        // can never match an untagged broadcast.
        do {
            token = random.nextInt();
        } while (token == AdActivity.COMMUNICATION_TOKEN_INVALID);
        return token;
    }

    /**
     * Returns null instead of throwing for a null or unknown name, so callers just skip the
     * callback.
     */
    private static AdCreativeView.Listener.Reason parseReason(String value) {
        if (value == null) {
            return null;
        }
        try {
            return AdCreativeView.Listener.Reason.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        public void onPresentScreen(AdActivityPresenter adActivityPresenter, AdCreativeView.Listener.Reason reason);

        public void onRefreshScreen(AdActivityPresenter adActivityPresenter, AdCreativeView.Listener.Reason reason);

        public void onDismissScreen(AdActivityPresenter adActivityPresenter, AdCreativeView.Listener.Reason reason);

        public void onLeaveApplication(AdActivityPresenter adActivityPresenter, AdCreativeView.Listener.Reason reason);

        public void onCustomNotification(AdActivityPresenter adActivityPresenter, String notificationName, String parameter);
    }
}
