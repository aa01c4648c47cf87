/*
 * Binds an optional rating to the options bar. With no rating the rate button is hidden. Otherwise
 * it shows the average vote out of five, and a tap on the button scrolls the detail to its bottom
 * through RepDetailRateClickListener, which reaches rootView through this binder.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.newsfeed.Rating
import it.calrenex.rep.model.remoteConfig.Service

class RepDetailRatingBinder(private val options: View, private val context: Context,
                            val rootView: View, private val articleContent: Content, private val photoEmbeds: List<EmbeddedContent>?, private val trackingService: Service?) : (Rating?) -> Unit {

    override fun invoke(rating: Rating?) {
        if (rating == null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            options.findViewById<LinearLayout>(R.id.rateButton).visibility = View.INVISIBLE
        } else {
            // For example, a mediaVoti of 4 reads "4/5".
            options.findViewById<TextView>(R.id.rateValue).text = "${rating.mediaVoti}/5"
            options.findViewById<LinearLayout>(R.id.rateButton).visibility = View.VISIBLE
            options.findViewById<LinearLayout>(R.id.rateButton).setOnClickListener(RepDetailRateClickListener(this))
        }
    }
}
