/* Stand-in for the legacy Webtrekk tracking SDK (not served here): keeps its settings, sends nothing. */
package com.webtrekk.android.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Page and action tracking. The settings are kept; a tracked request is written to the log when
 * logging is enabled and is not sent.
 */
public final class Webtrekk {
    private static final String TAG = "Webtrekk";
    private static Context context;
    private static String serverUrl;
    private static String trackId;
    private static int sendDelay;
    private static int samplingRate;
    private static boolean loggingEnabled;
    private static int startedActivities;

    private Webtrekk() {
    }

    public static void setContext(Context context) {
        Webtrekk.context = context;
    }

    public static void setServerUrl(String serverUrl) {
        Webtrekk.serverUrl = serverUrl;
    }

    public static void setTrackId(String trackId) {
        Webtrekk.trackId = trackId;
    }

    public static void setSendDelay(int sendDelay) {
        Webtrekk.sendDelay = sendDelay;
    }

    public static void setSamplingRate(int samplingRate) {
        Webtrekk.samplingRate = samplingRate;
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
        Webtrekk.loggingEnabled = loggingEnabled;
    }

    public static void activityStart(Activity activity) {
        startedActivities++;
    }

    public static void activityStop(Activity activity) {
        startedActivities--;
    }

    public static void trackPage(String pageId, Map<String, String> parameters) {
        track(pageId, null, parameters);
    }

    public static void trackAction(String pageId, String action, Map<String, String> parameters) {
        track(pageId, action, parameters);
    }

    private static void track(String pageId, String action, Map<String, String> parameters) {
        if (loggingEnabled) {
            Log.d(TAG, serverUrl + "/" + trackId + " page=" + pageId + (action == null ? "" : " action=" + action) + " " + parameters);
        }
    }
}
