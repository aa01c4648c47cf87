/*
 * Formats an HTML summary string into styled text and shows it in a card's summary view.
 */
package it.calrenex.rep.ui.adapter

import android.view.View
import android.widget.TextView
import it.calrenex.rep.R
import it.calrenex.rep.text.RitStyleHelper
import it.calrenex.rep.ui.widget.RepTextView
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.async

class GraySummaryBinder(
    private val text: String,
    private val itemView: View
) {
    /**
     * Runs in the caller's coroutine scope: formatting happens in an async child, and the view is
     * set only after await returns.
     */
    suspend fun CoroutineScope.bind() {
        val summaryText = async {
            // The true flag and default link color are fixed for every summary bound here.
            RitStyleHelper.formatHtml(
                itemView.context, text,
                true, R.color.default_link_color
            )
        }.await()
        itemView.findViewById<RepTextView>(R.id.summary)
            .setText(summaryText, TextView.BufferType.SPANNABLE)
    }
}
