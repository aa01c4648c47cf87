/* Stand-in for the iubenda consent SDK (not served here): keeps what it is given, loads nothing. */
package com.iubenda.iab;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent manager. Its banner is a remote page, which the stand-in does not load: a request
 * for consent counts as a dismissed banner, whose answer is the config's acceptIfDismissed.
 */
public final class IubendaCMP {
    private static final String PREFS = "iubenda_cmp";
    private static final String KEY_CONSENT = "consent";
    private static IubendaCMPConfig config;

    private IubendaCMP() {
    }

    public static void initialize(Context context, IubendaCMPConfig config) {
        IubendaCMP.config = config;
    }

    /** Asks for consent unless an answer is stored. */
    public static void askConsent(Context context) {
        if (config == null || context == null) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_CONSENT) && config.acceptIfDismissed) {
            prefs.edit().putBoolean(KEY_CONSENT, true).apply();
        }
    }

    /** Lets the user answer again: the stored answer is dropped, so consent is asked anew. */
    public static void editConsent(Context context) {
        if (context != null) {
            prefs(context).edit().remove(KEY_CONSENT).apply();
            askConsent(context);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
