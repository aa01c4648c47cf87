/*
 * Handles a loaded list of live sport results. A null or empty list hides the card and collapses
 * its height; any other list shows it again. The list is then handed to the holder's ticker
 * adapter, and a selection listener is installed. On selection, the service's url and liveUrl
 * templates are filled from the chosen result, and a SportLiveFragment detail opens only when both
 * results are non-empty.
 */
package it.calrenex.rep.ui.adapter

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.model.sport.Risultato
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.SportLiveFragment
import it.calrenex.rep.utils.Utils

class LiveSportBindLambda(
    private val thisWith: View,
    private val holder: RitArticlesAdapter.LiveSportViewHolder,
    private val service: Service,
) : (List<Risultato>?) -> Unit {

    override fun invoke(list: List<Risultato>?) {
        if (list == null || list.size == 0) {
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams.height = 0
        } else {
            holder.itemView.visibility = View.VISIBLE
            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // The adapter receives the list even when it is null or empty.
        holder.diretteAdapter.setItems(list)
        // The listener is set again on every load, using the service captured when this lambda was
        // built.
        holder.diretteAdapter.setTickerDiretteListener(object : TickerDirettePagerAdapter.TickerDiretteListener{
            override fun onDiretteSelected(risultato: Risultato) {
                // Each param value is cast to String; a missing params map or a missing key leaves
                // the url null.
                val url = service.params?.get("url")
                    ?.let {
                        Utils.composeUrlWithObjectProperties(
                            it as String,
                            risultato)
                    }
                val liveUrl = service.params?.get("liveUrl")
                    ?.let {
                        Utils.composeUrlWithObjectProperties(
                            it as String,
                            risultato)
                    }

                // TextUtils.isEmpty counts null as empty, so passing this check means the two
                // non-null assertions below hold.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(liveUrl)) {
                    val intent = DetailActivity.composeMainDetailsExtra(
                        SportLiveFragment.getInstance(url!!, liveUrl!!), thisWith.context)
                    thisWith.context.startActivity(intent)
                }
            }
        })
    }
}
