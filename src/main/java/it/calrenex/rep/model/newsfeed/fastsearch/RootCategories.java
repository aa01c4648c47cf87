/*
 * Holds the inline category entries of a categories element as RootCategory objects. The union has
 * only one entry name, category.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class RootCategories implements Serializable
{
    private static final long serialVersionUID = 1L;

    @ElementListUnion({
            @ElementList(entry = "category", inline = true, required = false, type = RootCategory.class)
    })
    public ArrayList<RootCategory> categoriesList;
}
