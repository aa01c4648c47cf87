/*
 * Models the channel element of an RSS feed for Simple XML, with an optional title and link and
 * the item elements found directly under it. Unknown child elements are skipped because the root
 * is not strict.
 */
package it.calrenex.rep.model.rss;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channel", strict = false)
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(data = true, required = false)
    public String title;

    @Element(data = true, required = false)
    public String link;

    /**
     * Inline, so item elements sit directly inside channel with no wrapper; the field stays null
     * when none appear.
     */
    @ElementList(required = false, inline = true)
    private ArrayList<Item> items;

    /**
     * Never returns null, and the list it returns is a read-only view, so callers cannot change
     * the parsed items.
     */
    public Collection<Item> getItems() {
        return items != null ? Collections.unmodifiableList(items) : Collections.<Item>emptyList();
    }
}
