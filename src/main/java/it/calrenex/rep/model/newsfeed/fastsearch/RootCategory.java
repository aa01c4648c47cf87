/*
 * One category entry: av, story and cluster type and template attributes, its detail element, and
 * any assets listed inline under it. Response uses the first such category's assets when the
 * response has no top-level asset list.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RootCategory implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(name = "av_type", required = false)
    public String avType;

    @Attribute(name = "story_type", required = false)
    public String storyType;

    @Attribute(name = "cluster_type", required = false)
    public String clusterType;

    @Attribute(required = false)
    public String template;

    @Element(name = "category_detail", required = false)
    public CategoryDetail categoryDetail;

    @ElementList(inline = true, name = "asset", required = false)
    public ArrayList<Asset> assetList;
}
