/*
 * Holds one match's state in final fields, serializable so it can travel whole; the
 * package-private constructor means code outside this package gets instances only through
 * SportInfoBuilder.
 */
package it.calrenex.rep.model.sport;

import java.io.Serializable;

/**
 * The state of one match, as built by SportInfoBuilder.
 */
public class SportInfo implements Serializable {

    /**
     * Fixed serialization version; changing the fields without changing it can break reading
     * instances serialized before.
     */
    private static final long serialVersionUID = 1L;

    public final String goalsTeamAway;
    public final String goalsTeamHome;
    public final String liveId;
    public final LiveStatus liveStatus;
    public final String matchDate;
    public final String matchTime;
    public final String teamHomeName;
    public final String teamAwayName;

    /**
     * Stores each argument as given with no checks, so nulls pass through; away goals precede home
     * goals here, unlike the team names.
     */
    SportInfo(String goalsTeamAway, String goalsTeamHome, String liveId, LiveStatus liveStatus,
              String matchDate, String matchTime, String teamHomeName, String teamAwayName) {
        this.goalsTeamAway = goalsTeamAway;
        this.goalsTeamHome = goalsTeamHome;
        this.liveId = liveId;
        this.liveStatus = liveStatus;
        this.matchDate = matchDate;
        this.matchTime = matchTime;
        this.teamHomeName = teamHomeName;
        this.teamAwayName = teamAwayName;
    }
}
