/*
 * Wraps a Taboola response: its session token, its response id and its list of entries, which
 * getTaboolaArticles converts into feed Article objects.
 */
package it.calrenex.rep.tracking.taboola.model;

import it.calrenex.rep.model.newsfeed.Article;
import it.calrenex.rep.utils.ArticleComposerUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class TaboolaResponse implements Serializable{

    private String session;
    private String id;
    private ArrayList<TaboolaArticle> list;

    public String getSessionTocken() {
        return session;
    }

    public String getResponseId() {
        return id;
    }

    public ArrayList<Article> getTaboolaArticles() {

        ArrayList<Article> articles = new ArrayList<>();

        // A null list yields an empty result with no header; otherwise a header article comes
        // first, so two entries give three articles.
        if(list != null) {
            articles.add(ArticleComposerUtils.Companion.createTaboolaHeaderArticle());
            for (TaboolaArticle taboola : list) {
                Article article = ArticleComposerUtils.Companion.createTaboolaArticle(taboola);
                articles.add(article);
            }
        }
        return articles;
    }
}
