/*
 * Opens the section of a service picked by tag when the tag view is clicked, using the adapter's
 * remote configuration and its section callback.
 */
package it.calrenex.rep.ui.adapter

import android.view.View
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.share.Share

class ServiceTagClickListener(
    private val serviceTag: Int,
    private val itemView: View,
    private val holder: RitArticlesAdapter.BaseViewHolder,
    private val item: Article,
    private val beforeItem: Article?,
    private val afterItem: Article?,
    private val share: Share?,
    private val comment: Share?,
    private val listenerShare: (item: Article) -> Unit,
    private val listenerSave: (item: Article) -> Unit,
    private val listenerComment: (item: Article) -> Unit,
    private val listener: (item: Article) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Takes the first service whose tag equals serviceTag, so tags [3, 5, 5] with serviceTag 5
        // pick the second entry; a null config or services list, or no match, ends the click with
        // no action.
        val service = holder.adapter.remoteConfig?.config?.services?.firstOrNull {
            it.tag == serviceTag
        } ?: return
        holder.adapter.listenerSection(service)
    }
}
