/*
 * Scrolls the detail's scroll container to its bottom, reaching the root view through the
 * listener's binder.
 */
package it.calrenex.rep.utils

import android.view.View
import androidx.core.widget.NestedScrollView
import it.calrenex.rep.R

class RepDetailScrollRunnable(private val listener: RepDetailRateClickListener) : Runnable {
    override fun run() {
        listener.binder.rootView.findViewById<NestedScrollView>(R.id.scrollContainer).fullScroll(View.FOCUS_DOWN)
    }
}
