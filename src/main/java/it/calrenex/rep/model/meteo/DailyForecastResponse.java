/*
 * Simple XML mapping of a meteo_italia document that takes the CDATA name and the previsione
 * forecasts from the first localita element only; any later localita elements are not read into
 * these fields.
 */
package it.calrenex.rep.model.meteo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "meteo_italia")
public class DailyForecastResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false, data = true)
    @Path("localita[1]")
    public String nome;

    @ElementList(inline = true, required = false)
    @Path("localita[1]")
    private ArrayList<Forecast> forecasts;

    /**
     * Falls back to an immutable empty list instead of null when no forecasts were parsed.
     */
    public List<Forecast> getForecastList() {
        if (forecasts != null)
            return forecasts;
        else
            return (Collections.<Forecast>emptyList());
    }
}
