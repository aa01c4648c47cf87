/*
 * Collects media entries into one list of Media, accepting elements named either medium or media.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class Medium implements Serializable
{
    private static final long serialVersionUID = 1L;

    @ElementListUnion({
            @ElementList(entry = "medium", inline = true, required = false, type = Media.class),
            @ElementList(entry = "media", inline = true, required = false, type = Media.class)
    })
    public ArrayList<Media> medias;
}
