/*
 * Immutable holder of three strings, each set once by the constructor.
 */
package it.calrenex.rep.model.sport;

import java.io.Serializable;

public class LeagueTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance whose three fields are all empty strings.
     */
    public static LeagueTable DEFAULT = new LeagueTable("", "", "");

    public final String teamName;

    public final String teamLogoUrl;

    public final String punti;

    public LeagueTable(String teamName, String teamLogoUrl, String punti) {
        this.teamName = teamName;
        this.teamLogoUrl = teamLogoUrl;
        this.punti = punti;
    }
}
