/* Stand-in for the Nielsen App SDK (not served here): keeps what it is given, meters nothing. */
package com.nielsen.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;

import java.util.UUID;

/**
 * A metering session of the app. It is valid when its config names an "appid". It keeps the
 * metadata, playback and playhead it is given and sends nothing.
 */
public class AppSdk {
    private static final String PREFS = "com.nielsen.app.sdk";
    private static final String KEY_NUID = "nuid";
    private static final int EVENT_STARTUP = 2000;

    private final JSONObject config;
    private final String nielsenId;
    private final String deviceId;
    private JSONObject metadata;
    private JSONObject playbackInfo;
    private boolean playing;
    private long playheadPosition;

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        this.config = config;
        // The id is made once per installation and kept, as the SDK keeps the one it is given.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String nuid = prefs.getString(KEY_NUID, null);
        if (nuid == null) {
            nuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_NUID, nuid).apply();
        }
        this.nielsenId = nuid;
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (notifier != null) {
            notifier.onAppSdkEvent(System.currentTimeMillis() / 1000L, EVENT_STARTUP, "AppSdk started (no metering is sent)");
        }
    }

    public static String getMeterVersion() {
        return "0.0.0";
    }

    public boolean isValid() {
        return config != null && config.optString("appid").length() > 0;
    }

    public String getNielsenId() {
        return nielsenId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The opt-out page is served by Nielsen; the stand-in has none. */
    public String userOptOutURLString() {
        return null;
    }

    public void loadMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public void play(JSONObject playbackInfo) {
        this.playbackInfo = playbackInfo;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void end() {
        playing = false;
        metadata = null;
        playbackInfo = null;
    }

    public void setPlayheadPosition(long position) {
        playheadPosition = position;
    }
}
