/*
 * Maps an XML element with an optional id attribute and repeated inline tag children through
 * Simple XML; strict = false lets unknown elements and attributes pass without error.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Collection implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Stays null when the attribute is absent, as does tag when no tag element appears.
     */
    @Attribute(required = false)
    public String id;

    /**
     * The text of each tag element, in document order.
     */
    @ElementList(entry = "tag", inline = true, required = false)
    public List<String> tag;
}
