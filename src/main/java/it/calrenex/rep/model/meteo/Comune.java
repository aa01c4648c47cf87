/*
 * Simple XML mapping of the two optional attributes of one comune element; strict = false makes
 * the parser ignore anything else.
 */
package it.calrenex.rep.model.meteo;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "comune")
public class Comune implements Serializable {
    @Attribute(required = false)
    public String n;
    @Attribute(required = false)
    public String prv;

}
