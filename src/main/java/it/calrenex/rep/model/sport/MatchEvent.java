/*
 * Turns free-text event labels into constants. fromString lower-cases its input and looks it up in
 * a fixed, read-only table, and anything not found, including null, becomes Unknown. Unknown is
 * the only constant without a key, so it is reached only through that fallback.
 */
package it.calrenex.rep.model.sport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MatchEvent {

    Unknown,
    Action,
    Goal,
    Penalty,
    PenaltyGoal,
    YellowCard,
    RedCard,
    Substitution,
    Comment,
    GoalComment,
    CornerKick,
    OwnGoal,
    SavedPenalty,
    YellowFlag,
    RaceStart,
    PitStop,
    MissedPenalty,
    Overtake,
    RaceEnd,
    SafetyCar,
    VirtualSafetyCar,
    RugbyTry,
    RugbyKick,
    RecoveryTime,
    BasketScore,
    Basket3Score,
    Timeout,
    Dazn;

    private static Map<String, MatchEvent> mStringMap;

    static {
        // Keys are lower case: lookups lower-case the input first
        Map<String, MatchEvent> map = new HashMap<>();
        // Each key is a whole label, so "rigore" and "rigore gol" are separate entries; a new key
        // must be unique, because a repeated put replaces the earlier mapping.
        map.put("ammonizione", YellowCard);
        map.put("autogol", OwnGoal);
        map.put("azione", Action);
        map.put("calci d'angolo", CornerKick);
        map.put("commento", Comment);
        map.put("commento-gol", GoalComment);
        map.put("espulsione", RedCard);
        map.put("gol", Goal);
        map.put("rigore gol", PenaltyGoal);
        map.put("rigore", Penalty);
        map.put("sostituzione", Substitution);
        map.put("recupero", RecoveryTime);
        map.put("bandiera gialla", YellowFlag);
        map.put("partenza", RaceStart);
        map.put("pit-stop", PitStop);
        map.put("rigore parato", SavedPenalty);
        map.put("rigore sbagliato", MissedPenalty);
        map.put("sorpasso", Overtake);
        map.put("arrivo", RaceEnd);
        map.put("safety car", SafetyCar);
        map.put("vsc", VirtualSafetyCar);
        map.put("meta", RugbyTry);
        map.put("calcio-rugby", RugbyKick);
        map.put("canestro", BasketScore);
        map.put("tiro-da-tre", Basket3Score);
        map.put("time-out", Timeout);
        map.put("dazn", Dazn);
        // Wrapped read-only once the static block finishes, so the table cannot change afterwards.
        mStringMap = Collections.unmodifiableMap(map);
    }

    public static MatchEvent fromString(String matchEventString) {
        MatchEvent matchEvent = Unknown;

        if (matchEventString != null) {
            // toLowerCase uses the default locale, and the lookup after it is exact: "Rigore Gol"
            // gives PenaltyGoal, but "gol " with a trailing space gives Unknown.
            MatchEvent value = mStringMap.get(matchEventString.toLowerCase());

            if (value != null)
                matchEvent = value;
        }

        return matchEvent;
    }
}
