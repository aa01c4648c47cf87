/*
 * Top-level response read from XML, where assets sit either directly under the root or inside the
 * first category. getAssetList picks one of those lists. getAssetListWithSeasons puts a season
 * label before each new season, and getArticleList turns assets into articles using the isLive
 * flag. pk and isLive are not mapped from XML; callers set them.
 */
package it.calrenex.rep.model.newsfeed.fastsearch;

import android.text.TextUtils;

import it.calrenex.rep.R;
import it.calrenex.rep.RepApplication;
import it.calrenex.rep.model.newsfeed.Article;
import it.calrenex.rep.utils.ArticleComposerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class Response
{
    public Integer pk;
    public boolean isLive = false;

    @Element(name = "categories", required = false)
    public RootCategories categories;

    @ElementList(inline = true, name = "asset", required = false)
    private ArrayList<Asset> assetList;

    public Response()
    {

    }

    /**
     * Returns the slug of the first category whose detail yields a non-empty slug, or null if
     * there is none.
     */
    public String getSlug() // return first slug
    {
        if (categories != null && categories.categoriesList != null)
        {
            for (RootCategory category : categories.categoriesList)
            {
                if (category.categoryDetail != null && !TextUtils.isEmpty(category.categoryDetail.getSlug()))
                {
                    return category.categoryDetail.getSlug();
                }
            }
        }

        return null;
    }

    /**
     * Top-level assets win even when that list is empty; the first category's list is used only
     * when it is null. Returns a copy, or an immutable empty list when neither list exists.
     */
    public List<Asset> getAssetList()
    {
        if (assetList != null)
        {
            return new ArrayList<>(assetList);
        }
        else if (categories != null && categories.categoriesList != null && categories.categoriesList.size() > 0 && categories.categoriesList.get(0).assetList != null)
        {
            return new ArrayList<>(categories.categoriesList.get(0).assetList);
        }
        return Collections.emptyList();
    }

    /**
     * Adds a label string whenever the season order changes from the last labelled asset, so
     * orders 1, 1, 2 give [label 1, asset, asset, label 2, asset]. The label is the season_label
     * resource, a space, then the order.
     */
    public List<Object> getAssetListWithSeasons()
    {
        List<Object> list = new ArrayList<>();
        Asset latestAsset = null;
        for (Asset asset : getAssetList())
        {
            if (latestAsset == null || latestAsset.season.getSeasonOrder() != asset.season.getSeasonOrder())
            {
                String seasonLabel = RepApplication.Companion.getInstance().getString(R.string.season_label) + " " + asset.season.getSeasonOrder().toString();
                list.add(seasonLabel);
                latestAsset = asset;
            }
            list.add(asset);
        }
        return list;
    }

    /**
     * Any asset whose conversion throws is dropped, so the result can be shorter than the asset
     * list.
     */
    public ArrayList<Article> getArticleList()
    {
        ArrayList<Article> articles = new ArrayList<>();
        for (Asset asset : getAssetList())
        {
            try
            {
                articles.add(ArticleComposerUtils.Companion.createRepTvArticle(asset, isLive));
            }
            catch (Exception e)
            {
                // assets that cannot be converted are skipped
            }
        }
        return articles;
    }
}
