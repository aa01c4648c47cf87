/* Stand-in for the Nielsen App SDK (not served here): keeps what it is given, meters nothing. */
package com.nielsen.app.sdk;

import android.content.Context;

/** Told when the app comes to the foreground and goes to the background. */
public final class AppLaunchMeasurementManager {
    private static boolean inForeground;

    private AppLaunchMeasurementManager() {
    }

    public static void appInForeground(Context context) {
        inForeground = true;
    }

    public static void appInBackground(Context context) {
        inForeground = false;
    }
}
