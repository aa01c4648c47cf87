/*
 * Holds one thumbnail element's text, which defaults to an empty string, plus optional type, width
 * and height attributes kept as strings.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "thumbnail", strict = false)
public class Thumbnail implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Text(required = false)
    public String text = "";

    @Attribute(required = false)
    public String type;

    @Attribute(required = false)
    public String width;

    @Attribute(required = false)
    public String height;
}
