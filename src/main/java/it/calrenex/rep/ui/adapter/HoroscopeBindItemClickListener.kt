/*
 * Opens the detail screen for one horoscope sign. On click, it wraps an OroscopoDetailFragment for
 * the item in a DetailActivity intent and starts it. The holder's context is reached through the
 * service lambda and its config lambda.
 */
package it.calrenex.rep.ui.adapter

import android.content.Intent
import android.view.View

import it.calrenex.rep.model.rss.Item
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.OroscopoDetailFragment

class HoroscopeBindItemClickListener(
    private val item: Item,
    private val serviceLambda: HoroscopeBindServiceLambda,
) : View.OnClickListener {

    override fun onClick(v: View) {
        val intent = DetailActivity.composeMainDetailsExtra(
            OroscopoDetailFragment.getInstance(
                item), serviceLambda.bind.holder.context)
        serviceLambda.bind.holder.context.startActivity(intent)
    }
}
