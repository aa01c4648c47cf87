/*
 * Maps one diretta element for Simple XML; sport and testo are required, so a missing one makes
 * parsing fail. Once the fields are filled, the Commit hook turns the raw evento text into a
 * MatchEvent.
 */
package it.calrenex.rep.model.sport;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "diretta", strict = false)
public class Diretta {

    @Element(required = false)
    public String minuto;

    @Element(name = "iddiretta", required = false)
    public String idDiretta;

    @Element(required = false)
    public String tempo;

    @Element
    public String sport;

    @Element(name = "videourl", required = false)
    public String videoUrl;

    @Element
    public String testo;

    // Built from eventoString once parsing is complete
    public MatchEvent evento;

    @Element(name = "evento", required = false)
    private String eventoString;


    @Commit
    private void buildMatchEvent() {
        // MatchEvent.fromString gives Unknown for a null or unrecognized value, so evento is never
        // null after a successful parse.
        evento = MatchEvent.fromString(eventoString);
    }
}
