/*
 * Turns the string codes "0" to "3" into the four status constants, with Undefined as the fallback
 * for anything else.
 */
package it.calrenex.rep.model.sport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum LiveStatus {
    Undefined,
    Next,
    Live,
    Played;

    private static Map<String, LiveStatus> mMap;


    static {
        Map<String, LiveStatus> map = new HashMap<>();
        map.put("0", Undefined);
        map.put("1", Next);
        map.put("2", Live);
        map.put("3", Played);
        mMap = Collections.unmodifiableMap(map);
    }

    /**
     * Matches the whole string exactly: "2" gives Live, while " 2", "02", "4" or null all give
     * Undefined.
     */
    public static LiveStatus fromString(String matchEventString) {
        LiveStatus liveStatus = Undefined;

        if (matchEventString != null) {
            LiveStatus value = mMap.get(matchEventString);

            if (value != null)
                liveStatus = value;
        }

        return liveStatus;
    }
}
