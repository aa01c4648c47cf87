/*
 * Reacts to a click on a gray card by passing the Article given at construction to the callback.
 */
package it.calrenex.rep.ui.adapter

import android.view.View
import it.calrenex.rep.model.newsfeed.Article

class GrayArticleClickListener(
    private val holder: RitArticlesAdapter.GrayViewHolder,
    private val listener: (item: Article) -> Unit,
    private val item: Article
) : View.OnClickListener {
    override fun onClick(view: View) {
        listener(item)
    }
}
