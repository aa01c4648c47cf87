/*
 * Collects the diretta elements found directly under a response element into a list.
 */
package it.calrenex.rep.model.sport;

import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class DirettaResponse {

    @ElementList(inline = true, required = false)
    private List<Diretta> direttaList;

    /**
     * Never null: an absent list yields an empty list, otherwise a read-only view.
     */
    public List<Diretta> getDirettaList() {
        return direttaList != null ? Collections.unmodifiableList(direttaList) : Collections.<Diretta>emptyList();
    }
}
