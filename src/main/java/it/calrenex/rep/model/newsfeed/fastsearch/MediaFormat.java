/*
 * Holds one format element: its text content plus optional type, template, duration, encoding,
 * width and height attributes, all kept as strings.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "format", strict = false)
public class MediaFormat implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty string before parsing.
     */
    @Text(required = false)
    public String text = "";

    @Attribute(required = false)
    public String type;

    @Attribute(required = false)
    public String template;

    @Attribute(required = false)
    public String duration;

    @Attribute(required = false)
    public String encoding;

    @Attribute(required = false)
    public String width;

    @Attribute(required = false)
    public String height;
}
