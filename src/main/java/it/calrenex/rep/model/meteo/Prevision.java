/*
 * Simple XML mapping of a prevision element with optional forTime and dataFile attributes kept as
 * strings; PrevisionResponse collects these.
 */
package it.calrenex.rep.model.meteo;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "prevision")
public class Prevision implements Serializable {
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    public String forTime;

    @Attribute(required = false)
    public String dataFile;
}
