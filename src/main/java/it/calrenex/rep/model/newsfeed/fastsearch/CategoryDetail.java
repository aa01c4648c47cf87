/*
 * Maps a category detail XML element onto public fields, reading seasons from a seasons wrapper
 * and tags from the nested tags/collection path. Unknown elements are ignored because the root is
 * not strict. getFirstSeason sorts the season list in place by parsed season order and returns the
 * lowest one. getSlug returns the last segment of the category path.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CategoryDetail implements Serializable
{
    private static final long serialVersionUID = 1L;
    @ElementList(inline = true, name = "season", required = false, type = Season.class)
    @Path("seasons")
    public ArrayList<Season> seasons;

    @Element(name = "category_title", required = false)
    public String title;

    @Element(name = "category_path", required = false)
    public String path;

    @Element(name = "category_name", required = false)
    public String name;

    @Element(name = "category_description", required = false)
    public String description;

    @ElementList(inline = true, name = "tag", required = false, type = Tag.class)
    @Path("tags/collection")
    public ArrayList<Tag> tags;

    /**
     * Sorts the shared seasons list itself, so anyone holding that list sees the new order. A
     * season with a missing or non-numeric order counts as order 1. Returns null when the list is
     * absent or empty.
     */
    public Season getFirstSeason()
    {
        if (seasons != null && seasons.size() != 0)
        {
            Collections.sort(seasons, new Comparator<Season>()
            {
                @Override
                public int compare(Season season, Season season2)
                {
                    return season.getSeasonOrder().compareTo(season2.getSeasonOrder());
                }
            });
            return seasons.get(0);
        }

        return null;
    }

    /**
     * Takes the text after the last slash, so "news/tv/show" gives "show". A path with no slash is
     * returned whole, and a null or empty path gives "".
     */
    public String getSlug()
    {
        if (!TextUtils.isEmpty(path))
        {
            if (path.contains("/"))
            {
                String[] splitUrl = path.split("/");
                // String.split drops trailing empty strings, so "a/b/" splits to ["a","b"] and
                // yields "b".
                return splitUrl[splitUrl.length - 1];
            }
            else
            {
                return path;
            }
        }
        return "";
    }
}
