/*
 * Simple XML mapping of a provincie root listing its provincia children inline; unlike the other
 * responses here it is not Serializable.
 */
package it.calrenex.rep.model.meteo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "provincie")
public class ProvicieResponse {

    @ElementList(inline = true, required = false)
    private ArrayList<Provincia> provinciaList;

    /**
     * Falls back to an immutable empty list when no provincia was parsed.
     */
    public List<Provincia> getProvinceList() {
        if (provinciaList != null)
            return provinciaList;
        else
            return (Collections.<Provincia>emptyList());
    }

}
