/*
 * Holds one live match update in final fields. The constructor is package-private, so instances
 * come only from this package. The commentary is stored as raw HTML and is turned into styled text
 * on request.
 */
package it.calrenex.rep.model.sport;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;

public class LiveMatch implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance with event Unknown and every string empty.
     */
    public static final LiveMatch EMPTY = new LiveMatch(MatchEvent.Unknown, "", "", "", "", "");

    public final String liveId;

    public final String sportType;

    public final String minute;

    public final String half;

    public final MatchEvent matchEvent;

    private final String commentary;

    LiveMatch(MatchEvent matchEvent, String liveId, String minute, String sportType, String half, String commentary) {
        this.matchEvent = matchEvent;
        this.liveId = liveId;
        this.minute = minute;
        this.sportType = sportType;
        this.half = half;
        this.commentary = commentary;
    }

    public Spanned getCommentary() {
        // Parses the stored HTML on every call rather than caching the result.
        return Html.fromHtml(commentary);
    }
}
