/*
 * Wraps a GoogleMobileAdv as an Article with mostly empty fields, the adv block type and the given
 * category layout.
 */
package it.calrenex.rep.adv.model

import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock

class AdvArticle(advLayout: Article.CategoryLayout, val adv: GoogleMobileAdv) : Article("", null, null, null,
        null, "adv", null, null, null, false,
        null, 0, null, advLayout, NewsBlock.NewsBlockType.adv, null, null)
