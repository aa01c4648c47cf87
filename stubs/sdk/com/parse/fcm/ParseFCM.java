/* Stand-in for the Parse SDK's fcm module (published only on JitPack, not served here). */
package com.parse.fcm;

import com.parse.ParseInstallation;

/** Registers the device's Firebase token with Parse. */
public final class ParseFCM {
    private static final String PUSH_TYPE = "gcm";

    private ParseFCM() {
    }

    /** Stores a new token on the current installation, which Parse saves when it can. */
    public static void register(String token) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (token != null && !token.equals(installation.getDeviceToken())) {
            installation.setPushType(PUSH_TYPE);
            installation.setDeviceToken(token);
            installation.saveEventually();
        }
    }
}
