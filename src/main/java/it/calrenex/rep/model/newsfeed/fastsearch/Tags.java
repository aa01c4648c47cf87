/*
 * Groups inline collection elements into one list; HomeCategory searches this list for the
 * collection whose id is genre.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Tags implements Serializable
{
    private static final long serialVersionUID = 1L;

    @ElementList(entry = "collection", inline = true, required = false, type = Collection.class)
    public ArrayList<Collection> collections;
}
