/*
 * Maps a season element: id, category id, orders and dates come from attributes, and title,
 * description and credits from child elements. The season order is kept as raw text and exposed
 * only through getSeasonOrder. CategoryDetail sorts by that value and Response uses it in season
 * labels.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import android.text.TextUtils;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Season implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    public Integer id;

    @Element(name = "season_title", required = false)
    public String title;

    @Element(name = "season_description", required = false)
    public String description;

    @Element(name = "season_credits", required = false)
    public String credits;

    @Attribute(name = "category_id", required = false)
    public String categoryId;

    @Attribute(name = "season_order", required = false)
    private String seasonOrder;

    @Attribute(name = "content_order", required = false)
    public Integer contentOrder;

    @Attribute(name = "start_date", required = false)
    public String stardDate;

    @Attribute(name = "end_date", required = false)
    public String endDate;

    /**
     * Parses the season_order attribute, so "12" returns 12. A null, empty or non-numeric value
     * such as "2a" returns 1, so that season sorts and is labelled as season one.
     */
    public Integer getSeasonOrder()
    {
        if (!TextUtils.isEmpty(seasonOrder))
        {
            try
            {
                return Integer.parseInt(seasonOrder);
            }
            catch (Exception e)
            {
                // not a number: fall back to the first season
            }
        }

        return 1;
    }
}
