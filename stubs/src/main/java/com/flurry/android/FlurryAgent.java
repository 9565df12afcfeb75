package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics library (no registry serves it). Sessions, events and errors
 * are only written to the log; nothing is sent anywhere.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Ignores the API key, which the real Flurry agent uses to tie the session to the app.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "Session started");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "Session ended");
    }

    public static void logEvent(String event) {
        Log.d(TAG, "Event: " + event);
    }

    public static void onEvent(String event) {
        logEvent(event);
    }

    public static void onEvent(String event, Map<String, String> parameters) {
        Log.d(TAG, "Event: " + event + " " + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "Error " + errorId + " in " + errorClass + ": " + message);
    }
}
