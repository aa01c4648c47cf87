/*
 * Each setter fills one private field and returns the builder so calls chain; build hands the
 * current values to the SportInfo constructor in that constructor's order.
 */
package it.calrenex.rep.model.sport;

/**
 * Collects the values of a SportInfo; any value not set stays null.
 */
public class SportInfoBuilder {

    private String goalsTeamAway;
    private String goalsTeamHome;
    private String liveId;
    private LiveStatus liveStatus;
    private String matchDate;
    private String matchTime;
    private String teamHomeName;
    private String teamAwayName;

    /**
     * Calling a setter again overwrites the earlier value; the last call wins.
     */
    public SportInfoBuilder goalsTeamAway(String goalsTeamAway) {
        this.goalsTeamAway = goalsTeamAway;
        return this;
    }

    public SportInfoBuilder goalsTeamHome(String goalsTeamHome) {
        this.goalsTeamHome = goalsTeamHome;
        return this;
    }

    public SportInfoBuilder liveId(String liveId) {
        this.liveId = liveId;
        return this;
    }

    public SportInfoBuilder liveStatus(LiveStatus liveStatus) {
        this.liveStatus = liveStatus;
        return this;
    }

    public SportInfoBuilder matchDate(String matchDate) {
        this.matchDate = matchDate;
        return this;
    }

    public SportInfoBuilder matchTime(String matchTime) {
        this.matchTime = matchTime;
        return this;
    }

    public SportInfoBuilder teamHomeName(String teamHomeName) {
        this.teamHomeName = teamHomeName;
        return this;
    }

    public SportInfoBuilder teamAwayName(String teamAwayName) {
        this.teamAwayName = teamAwayName;
        return this;
    }

    /**
     * Each call makes a new SportInfo from the values at that moment, so later setter calls leave
     * earlier results unchanged.
     */
    public SportInfo build() {
        // Order must match the constructor: away goals before home goals, then home name before
        // away name; a swap compiles silently.
        return new SportInfo(goalsTeamAway, goalsTeamHome, liveId, liveStatus, matchDate, matchTime,
                teamHomeName, teamAwayName);
    }
}
