/* Stand-in for the Salesforce Marketing Cloud SDK (not served here): keeps what it is given, sends nothing. */
package com.salesforce.marketingcloud;

import android.util.Log;

/** Receives the SDK's log lines. */
public interface MCLogListener {
    int VERBOSE = Log.VERBOSE;

    void out(int level, String tag, String message, Throwable throwable);

    /** Writes the SDK's log lines to the Android log. */
    class AndroidLogListener implements MCLogListener {
        @Override
        public void out(int level, String tag, String message, Throwable throwable) {
            Log.println(level, tag, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
        }
    }
}
