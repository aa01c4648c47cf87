/*
 * Reads partita and diretta elements under one response element into a single Risultato list.
 */
package it.calrenex.rep.model.sport;

import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class RisultatoResponse {

    /**
     * The union reads both element kinds inline and builds RisultatoPartita or RisultatoDiretta
     * according to each element's name.
     */
    @ElementListUnion({@ElementList(inline = true, type = RisultatoPartita.class, required = false),
            @ElementList(inline = true, type = RisultatoDiretta.class, required = false)})
    private List<Risultato> risultatoList;

    public List<Risultato> getRisultatoList() {
        // Never null; an absent list becomes an empty read-only one.
        return risultatoList != null ? Collections.unmodifiableList(risultatoList) : Collections.<Risultato>emptyList();
    }
}
