/*
 * Simple XML mapping of a daily_index root whose prevision children are read inline into a list.
 */
package it.calrenex.rep.model.meteo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "daily_index")
public class PrevisionResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @ElementList(inline = true, required = false)
    private ArrayList<Prevision> previsionList;

    /**
     * Returns an immutable empty list rather than null when the index held no prevision entries.
     */
    public List<Prevision> getPrevisionList() {
        if (previsionList != null)
            return previsionList;
        else
            return (Collections.<Prevision>emptyList());
    }

}
