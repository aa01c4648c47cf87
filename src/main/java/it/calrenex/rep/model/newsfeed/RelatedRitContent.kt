/*
 * Wraps an embedded markup snippet and its related item. The view is built once at construction;
 * the id and URL are worked out again on every read.
 */
package it.calrenex.rep.model.newsfeed

import android.view.View

import it.calrenex.rep.RepApplication
import it.calrenex.rep.utils.RitEmbedComposerUtils

class RelatedRitContent(val contentToParse: String, val related: NewsItem.Related?) : EmbeddedContent() {

    val view: View? = RitEmbedComposerUtils.composeRitEmbed(RepApplication.instance, related)

    val contentId: String? get() {
        // Takes the text between data-k-id=" and the next quote, so data-k-id="42" gives 42.
        // Returns null when the attribute is absent.
        return if (contentToParse.contains("data-k-id=\"")) {
            contentToParse.substringAfter("data-k-id=\"").substringBefore("\"")
        } else {
            null
        }
    }

    val contentUrl: String? get() {
        return related?.href
    }

}
