/*
 * Handles taps on the rating button by scrolling the detail's scroll container to its bottom.
 */
package it.calrenex.rep.utils

import android.view.View
import androidx.core.widget.NestedScrollView
import it.calrenex.rep.R

class RepDetailRateClickListener(val binder: RepDetailRatingBinder) : View.OnClickListener {

    override fun onClick(view: View) {
        // Posting runs the scroll later on the view's message queue.
        binder.rootView.findViewById<NestedScrollView>(R.id.scrollContainer).post(RepDetailScrollRunnable(this))
    }
}
