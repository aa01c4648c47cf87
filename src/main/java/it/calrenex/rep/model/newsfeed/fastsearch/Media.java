/*
 * Maps a media XML element. Id, duration, position, type, provider and content type come from
 * attributes, while title, description, url and formats come from child elements. Every field is
 * optional, so any of them may stay null.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Media implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    public Integer id;

    @Element(required = false)
    public String title;

    @Element(required = false)
    public String description;

    @Attribute(required = false)
    public String duration;

    @Element(required = false)
    public String url;

    /**
     * The formats element is accepted under either name, medium-formats or media-formats, and both
     * bind to the same MediaFormats type.
     */
    @ElementUnion({
            @Element(name = "medium-formats", required = false, type = MediaFormats.class),
            @Element(name = "media-formats", required = false, type = MediaFormats.class)
    })
    public MediaFormats mediaFormats;

    @Attribute(required = false)
    public String position;

    @Attribute(required = false)
    public String type;

    @Attribute(name = "provider_name", required = false)
    public String provider;

    @Attribute(name = "content_type", required = false)
    public String contentType;
}
