/*
 * Simple XML mapping of a comuni root whose comune children are read inline into a list.
 */
package it.calrenex.rep.model.meteo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "comuni")
public class ComuniResponse implements Serializable {

    @ElementList(inline = true, required = false)
    private ArrayList<Comune> comuneList;

    /**
     * Gives an immutable empty list when no comune entries were parsed, so callers never get null.
     */
    public List<Comune> getComuniList() {
        if (comuneList != null)
            return comuneList;
        else
            return (Collections.<Comune>emptyList());
    }


}
