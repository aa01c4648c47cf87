/*
 * Binds an article's headline into a list row's title view. Its one suspending method picks the
 * HTML styling by article type, waits for the formatted text, then sets it as spannable text,
 * turns on link taps and passes other taps on the title to the row itself.
 */
package it.calrenex.rep.ui.adapter

import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsBlock
import it.calrenex.rep.model.newsfeed.share.Share
import it.calrenex.rep.text.RitStyleHelper
import it.calrenex.rep.ui.widget.RepTextView
import kotlinx.coroutines.experimental.async

/**
 * Holds one row's view, holder, article, neighbouring articles, share data and callbacks;
 * bindTitle reads only the view, the holder and the article.
 */
internal class BindWithLambda(
    private val thisWith: View,
    private val holder: RitArticlesAdapter.BaseViewHolder,
    private val item: Article,
    private val beforeItem: Article?,
    private val afterItem: Article?,
    private val share: Share,
    private val comment: Share,
    private val listenerShare: (Any?) -> Unit,
    private val listenerSave: (Any?) -> Unit,
    private val listenerComment: (Any?) -> Unit,
    private val listener: (Any?) -> Unit
    ) {

    suspend fun bindTitle() {
        // The headline is formatted in a background coroutine and awaited before the title is set
        val title: CharSequence? = async {
                // Post-it headlines get the blue tag colour, and their links are then restyled
                // with white as the active colour.
                if (item.type == NewsBlock.NewsBlockType.postitNews) {
                    val colorPostItTag = R.color.blu_article_tag_color
                    // The result must be a SpannableStringBuilder, or the cast below throws.
                    RitStyleHelper.formatHtml(
                            thisWith.context,
                            item.headline,
                            item.isRepContent,
                            colorPostItTag
                    ).let { sourceHtml ->
                        ContextCompat.getColor(
                                thisWith.context,
                                R.color.white
                        ).let { colorActive ->
                            RitArticlesAdapter.fixRepLinksLayout(thisWith.context,
                                    sourceHtml as SpannableStringBuilder, colorActive)
                        }
                    }
                } else if (item.type == NewsBlock.NewsBlockType.vetrina) {
                    // Vetrina headlines are always formatted as Rep content in black, with no link
                    // restyling.
                    RitStyleHelper.formatHtml(
                            thisWith.context,
                            item.headline,
                            true,
                            R.color.black
                    )
                } else {
                    // All other types use the default tag colour and the default link restyling.
                    RitStyleHelper.formatHtml(
                            thisWith.context,
                            item.headline,
                            item.isRepContent
                    ).let { sourceHTML ->
                        RitArticlesAdapter.fixRepLinksLayout(thisWith.context,
                                sourceHTML as SpannableStringBuilder)
                    }
                }
        }.await()
        // A null title from formatting leaves the view empty, and a row without a title view is
        // skipped.
        thisWith.findViewById<RepTextView?>(R.id.title)?.setText(title,
                TextView.BufferType.SPANNABLE)
        thisWith.findViewById<RepTextView?>(R.id.title)?.isLinksClickable = true
        thisWith.findViewById<RepTextView?>(R.id.title)?.movementMethod =
                LinkMovementMethod.getInstance()
        // Runs after the movement method is set, because setting it can make the view focusable
        // again.
        thisWith.findViewById<RepTextView?>(R.id.title)?.isFocusable = false
        // Taps on the title outside a link trigger the whole row's click handler.
        thisWith.findViewById<RepTextView?>(R.id.title)?.setOnClickListener {
            holder.itemView.callOnClick()
        }

    }
}
