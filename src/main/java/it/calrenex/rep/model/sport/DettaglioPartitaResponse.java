/*
 * Holds a response with two lists, partite_forzate and partite_non_forzate, of Nazione entries
 * that nest Campionato entries that nest matches. getPartita takes the first nation, first
 * championship and first match of partite_forzate, and falls back to partite_non_forzate.
 * getCampionato reads only the first championship of partite_forzate. A missing or empty level is
 * absorbed by catching the exception, so both methods return null rather than throwing.
 */
package it.calrenex.rep.model.sport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class DettaglioPartitaResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    @ElementList(name = "partite_forzate", required = false, data = false)
    private List<Nazione> partite_forzate = new ArrayList<>();

    @ElementList(name = "partite_non_forzate", required = false, data = false)
    private List<Nazione> partite_non_forzate = new ArrayList<>();

    public DettaglioPartita getPartita() {

        try {
            // The null checks cover absent elements; an empty list at any level throws
            // IndexOutOfBoundsException, which is caught so control moves on to the next list.
            if (partite_forzate != null && partite_forzate.get(0).campionato != null && partite_forzate.get(0).campionato.get(0).partita != null)
                return partite_forzate.get(0).campionato.get(0).partita.get(0);
        } catch (Exception ignored) {
        }

        try {
            if (partite_non_forzate != null && partite_non_forzate.get(0).campionato != null && partite_non_forzate.get(0).campionato.get(0).partita != null)
                return partite_non_forzate.get(0).campionato.get(0).partita.get(0);
        } catch (Exception ignored) {
        }

        // Reached when neither list has a first entry at every level.
        return null;
    }

    public Campionato getCampionato() {
        Campionato campionato = null;

        try {
            // Only partite_forzate is consulted here; partite_non_forzate is ignored.
            if (partite_forzate != null && partite_forzate.get(0).campionato != null && partite_forzate.get(0).campionato.size() > 0)
                campionato = partite_forzate.get(0).campionato.get(0);
        } catch (Exception ignored) {
        }

        return campionato;
    }

    @Root(strict = false)
    public static class Nazione implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Inline, so campionato elements sit directly inside each nation element.
         */
        @ElementList(required = false, inline = true)
        public List<Campionato> campionato = new ArrayList<>();
    }

    @Root(strict = false)
    public static class Campionato implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Optional attributes of the championship element, stored as raw strings in
         * package-private fields with no accessor in this class.
         */
        @Attribute(name = "campionato", required = false)
        String campionatoId;

        @Attribute(name = "idsport", required = false)
        String idSport;

        @Attribute(name = "livelli", required = false)
        String livelli;

        @Attribute(name = "nome", required = false)
        String name;

        /**
         * Match elements listed directly inside the championship element; null when none appear.
         */
        @ElementList(required = false, inline = true)
        public List<DettaglioPartita> partita;

    }
}
