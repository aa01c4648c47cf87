/*
 * Simple XML mapping of one previsione element: a forDate attribute plus optional child elements,
 * each kept as its raw string with no conversion. data = true writes the children as CDATA when
 * serialized.
 */
package it.calrenex.rep.model.meteo;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "previsione")
public class Forecast implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    public String forDate;
    /**
     * Missing children stay null because every element is required = false; strict = false skips
     * unknown ones.
     */
    @Element(required = false, data = true)
    public String temp;
    @Element(required = false, data = true)
    public String umidity;
    @Element(required = false, data = true)
    public String pioggia;
    @Element(required = false, data = true)
    public String winddir;
    @Element(required = false, data = true)
    public String windforce;
    @Element(required = false, data = true)
    public String press;
    @Element(required = false, data = true)
    public String tperc;
    @Element(required = false, data =  true)
    public String icons;
    @Element(required = false, data = true)
    public String desc;
}
