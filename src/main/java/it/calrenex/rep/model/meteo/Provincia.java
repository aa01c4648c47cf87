/*
 * Simple XML mapping of the five optional attributes of one provincia element; only sigla and
 * regione are public fields callers can read.
 */
package it.calrenex.rep.model.meteo;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "provincia")
public class Provincia {
    @Attribute(required = false)
    public String sigla;

    @Attribute(required = false)
    public String regione;

    @Attribute(required = false)
    private String istat;

    @Attribute(required = false)
    private String nome;

    @Attribute(required = false)
    private String comune;
}
