/*
 * Holds an Article and a callback, and on a click hands that same Article to the callback.
 */
package it.calrenex.rep.ui.adapter

import android.view.View
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.share.Share

class ArticleClickListener(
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
    override fun onClick(view: View) {
        // The article fixed at construction is passed, not one read from the clicked view, so a
        // recycled view needs a new listener to report its new item.
        listener(item)
    }
}
