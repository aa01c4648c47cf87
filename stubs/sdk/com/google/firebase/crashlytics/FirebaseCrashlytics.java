/*
 * Stand-in for Firebase Crashlytics. The served releases (18.4.3 and later) need firebase-sessions, which is built
 * on a newer Kotlin runtime than this app's; crash reports would go to Google's servers, which can't be had here.
 * It keeps the collection setting the app gives it and sends nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
