/*
 * Handles the result of an interstitial ad load for an article. When the ad loads, it hides the
 * status bar and shows the ad overlay for five seconds. After that it clears the overlay and
 * restores the system UI flags it was given. When the load fails, it only hides the overlay.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import it.calrenex.rep.R
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Content

internal class ArticleLoadAdvListener (
    private val decorView: View?,
    private val visibility: Int?,
    private val hasEmbeds: Boolean,
    private val fotoEmbeds: Int,
    private val videoEmbeds: Int,
    private val context: Context,
    private val content: Content,
    private val holder: ArticleLoadHolder
) :GoogleMobileAdv.AdvLoadListener {

    override fun onAdvLoaded(b: Boolean) {
        if (b) {
            decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar

            holder.fragment.interstitialShown=true
            holder.view.findViewById<RelativeLayout>(R.id.advView).visibility=View.VISIBLE
            val handler = Handler()
            // After 5000 ms, the task empties advContainer, hides advView and writes back the
            // visibility flags captured at construction, undoing the fullscreen flag set above.
            handler.postDelayed({
                holder.view.findViewById<RelativeLayout>(R.id.advContainer).removeAllViews()
                holder.view.findViewById<RelativeLayout>(R.id.advView).visibility=View.INVISIBLE
                decorView?.systemUiVisibility =
                    visibility!!
            }, 5000)

        } else {
            holder.view.findViewById<RelativeLayout>(R.id.advView).visibility=View.INVISIBLE
        }
    }
}
