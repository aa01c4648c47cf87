/* Stand-in for the Krux (Salesforce DMP) SDK (not served here): keeps what it is given, fetches nothing. */
package com.krux.androidsdk.aggregator;

import android.content.Context;

/**
 * Entry point of the Krux SDK. The user's segments come only from Krux's servers, which the
 * stand-in does not call, so the segments listener is kept and not called.
 */
public final class KruxEventAggregator {
    private static String configId;
    private static KruxSegments segmentsListener;
    private static boolean debug;

    private KruxEventAggregator() {
    }

    public static void initialize(Context context, String configId, KruxSegments segmentsListener, boolean debug) {
        KruxEventAggregator.configId = configId;
        KruxEventAggregator.segmentsListener = segmentsListener;
        KruxEventAggregator.debug = debug;
    }
}
