/*
 * Click listener that opens the item linked from a related-content embed, by turning it into an
 * article and resolving that article's URL.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.newsfeed.RelatedRitContent
import it.calrenex.rep.model.remoteConfig.Service

class ComposeRitDetailRelatedClickListener(
    private val articleComponent: EmbeddedContent,
    private val context: Context,
    private val view: View,
    private val photoEmbeds: List<*>,
    private val articleContent: Content,
    private val advSection: String?,
    private val trackingService: Service?
) : View.OnClickListener {
    /**
     * The embed must be a RelatedRitContent or the cast throws. When it has no related item, the
     * click does nothing.
     */
    override fun onClick(view: View) {
        (articleComponent as RelatedRitContent).related?.let { related ->
            ContentResolverUtils.resolveContentUrl(
                context,
                null,
                ArticleComposerUtils.createRelatedArticle(related)
            )
        }
    }
}
