/* Stand-in for the Nielsen App SDK (not served here): keeps what it is given, meters nothing. */
package com.nielsen.app.sdk;

/** Receives the SDK's events. */
public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
