/*
 * Turns an article's HTML summary into styled text and sets it on the card's summary view. bind
 * formats the HTML with RitStyleHelper, then passes it through the adapter's link layout fix,
 * choosing colors by article type.
 */
package it.calrenex.rep.ui.adapter

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock
import it.calrenex.rep.model.newsfeed.share.Share
import it.calrenex.rep.text.RitStyleHelper
import it.calrenex.rep.ui.widget.RepTextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.async

class SummaryHtmlBinder(
    private val text: String,
    private val itemView: View,
    private val hasSubtitle: Ref.BooleanRef,
    private val holder: RitArticlesAdapter.BaseViewHolder,
    private val item: Article,
    private val beforeItem: Article?,
    private val afterItem: Article?,
    private val share: Share?,
    private val comment: Share?,
    private val listenerShare: (share: Share) -> Unit,
    private val listenerSave: (share: Share) -> Unit,
    private val listenerComment: (share: Share) -> Unit,
    private val listener: (item: Article) -> Unit
) {
    suspend fun CoroutineScope.bind() {
        // The text is built in an async child of the receiver scope; await suspends until it is
        // ready, so the view is touched only after formatting ends.
        val summaryText = async {
            // Postit news get a tag link color and white for the link fix; other types use the
            // defaults.
            if (item.type == NewsBlock.NewsBlockType.postitNews) {
                val spannableText = RitStyleHelper.formatHtml(
                    itemView.context, text,
                    item.isRepContent, R.color.blu_article_tag_color
                )
                // The cast needs formatHtml to return a SpannableStringBuilder; any other type
                // throws ClassCastException.
                RitArticlesAdapter.fixRepLinksLayout(itemView.context, spannableText as SpannableStringBuilder, ContextCompat.getColor(itemView.context, R.color.white))
            } else {
                val spannableText = RitStyleHelper.formatHtml(
                    itemView.context, text,
                    item.isRepContent
                )
                RitArticlesAdapter.fixRepLinksLayout(itemView.context, spannableText as SpannableStringBuilder)
            }
        }.await()
        // If no summary view is found, the safe calls leave the card unchanged rather than
        // throwing.
        itemView?.findViewById<RepTextView?>(R.id.summary)
            ?.setText(summaryText, TextView.BufferType.SPANNABLE)
    }
}
