/*
 * Hands a click on an inner view of an article card to the card's root view, so both share one
 * click behaviour.
 */
package it.calrenex.rep.ui.adapter

import android.view.View
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.share.Share

class ItemClickForwarder(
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
) : View.OnClickListener {

    /**
     * Forwards click events to the main view of the card (top level view).
     */
    override fun onClick(v: View?) {
        // callOnClick runs whatever listener is set on holder.itemView, so the outcome depends on
        // that listener; with none set, the click does nothing.
        holder.itemView.callOnClick()
    }
}
