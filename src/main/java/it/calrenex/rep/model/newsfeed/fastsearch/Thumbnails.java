/*
 * Wraps the thumbnail entries of a thumbnails element in an inline list. The list is required and
 * the root is strict.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "thumbnails")
public class Thumbnails implements Serializable
{
    private static final long serialVersionUID = 1L;

    @ElementList(inline = true)
    public ArrayList<Thumbnail> thumbnailList;
}
