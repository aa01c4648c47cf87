/*
 * Holds a title read from wt_title and a nested tree of level strings read from wt_tree; both are
 * optional.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class WebtrekkData implements Serializable
{
    @Element(name = "wt_title", required = false)
    public String wtTitle;

    @Element(name = "wt_tree", required = false)
    public WebtrekkTree wtTree;
}
