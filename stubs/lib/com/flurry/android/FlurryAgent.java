/*
 * Stand-in for the Flurry analytics service, which is not served here: it writes the sessions
 * and events the app reports to the log instead of sending them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * The api key is neither checked nor kept.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logEvent(String event, boolean timed) {
        Log.i(TAG, "event: " + event + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i(TAG, "event: " + event + " " + parameters);
    }
}
