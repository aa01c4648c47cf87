/*
 * Opens a related article when its embedded block is tapped. The component is read as
 * RelatedRitContent, its related item is turned into an article by ArticleComposerUtils, and that
 * article is handed to ContentResolverUtils to resolve its URL.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.newsfeed.RelatedRitContent
import it.calrenex.rep.model.remoteConfig.Service

class RepDetailRelatedClickListener(private val articleComponent: EmbeddedContent, private val context: Context,
                                    private val rootView: View, private val articleContent: Content, private val photoEmbeds: List<EmbeddedContent>?, private val trackingService: Service?) : View.OnClickListener {

    override fun onClick(view: View) {
        // The cast requires the component to be a RelatedRitContent.
        val relatedRitContent = articleComponent as RelatedRitContent
        // With no related item, the tap does nothing.
        relatedRitContent.related?.let { related ->
            val article = ArticleComposerUtils.createRelatedArticle(related)
            ContentResolverUtils.resolveContentUrl(context, null, article)
        }
    }

}
