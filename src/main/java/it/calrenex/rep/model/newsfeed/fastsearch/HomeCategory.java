/*
 * Holds a home page category read from XML: its id attribute, title, path and tag collections.
 * getGenre scans the collections for the one whose id is "genre" and returns its first tag. It
 * returns null when tags are missing or no genre collection has a tag.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class HomeCategory implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    public String id;

    @Element(name = "tags", required = false)
    public Tags tags;

    @Element(name = "category_title", required = false)
    public String categoryTitle;

    @Element(name = "category_path", required = false)
    public String categoryPath;

    public String getGenre()
    {
        if (tags != null && tags.collections != null)
        {
            for (Collection collection : tags.collections)
            {
                // A genre collection with no tags does not end the loop, so later collections are
                // still checked.
                if (collection.id.equals("genre"))
                {
                    if (collection.tag != null && collection.tag.size() > 0)
                    {
                        return collection.tag.get(0);
                    }
                }
            }
        }
        return null;
    }
}
