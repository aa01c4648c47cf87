package it.calrenex.rep.ui.adapter

import android.view.View
import it.calrenex.rep.model.newsfeed.Article

class GrayItemClickForwarder(
    private val holder: RitArticlesAdapter.GrayViewHolder,
    private val listener: (item: Article) -> Unit,
    private val item: Article
) : View.OnClickListener {

    /**
     * Forwards click events to the main view of the card (top level view).
     */
    override fun onClick(v: View?) {
        // Runs the card's own click listener and does nothing if none is set.
        holder.itemView.callOnClick()
    }
}
