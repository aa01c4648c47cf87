/*
 * Fills the title view of a gray row with the article headline, rendered from HTML in black. It
 * also makes links in the title tappable while keeping the view out of focus. When the row view
 * has no view with the title id, every step is skipped and nothing changes.
 */
package it.calrenex.rep.ui.adapter

import android.text.method.LinkMovementMethod
import android.view.View

import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.text.RitStyleHelper
import it.calrenex.rep.ui.widget.RepTextView

class GrayViewHolderTitleBinder(
    private val thisWith: View,
    private val holder: RitArticlesAdapter.GrayViewHolder,
    private val listener: (Any?) -> Unit,
    private val item: Article,
) {

    /**
     * Bind for holder's title
     */
    fun bindTitle() {
        val mTitleTextView = thisWith.findViewById<RepTextView>(R.id.title)
        if (mTitleTextView != null) mTitleTextView.text = RitStyleHelper.formatHtml(
            thisWith.context, item.headline, true, R.color.black)
        if (mTitleTextView != null) mTitleTextView.isLinksClickable = true
        if (mTitleTextView != null) mTitleTextView.movementMethod = LinkMovementMethod.getInstance()
        // This must follow the movement method assignment, because setting a movement method on a
        // TextView makes it focusable again.
        if (mTitleTextView != null) mTitleTextView.isFocusable = false
    }
}
