/*
 * Reacts to an ad load like the fullscreen variant but leaves system UI flags untouched. A loaded
 * ad sets the fragment's interstitialShown flag and shows the overlay, and a delayed task clears
 * and hides it five seconds later. A failed load only hides the overlay.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import it.calrenex.rep.R
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Content

internal class ArticleLoadAdvListenerSimple (
    private val context: Context,
    private val content: Content,
    private val holder: ArticleLoadHolder
) : GoogleMobileAdv.AdvLoadListener {

    override fun onAdvLoaded(b: Boolean) {
        if (b) {
            holder.fragment.interstitialShown=true
            holder.view.findViewById<RelativeLayout>(R.id.advView).visibility=View.VISIBLE
            // The no-argument Handler binds to the calling thread's Looper, so the delayed
            // teardown runs on that same thread.
            val handler = Handler()
            handler.postDelayed({
                holder.view.findViewById<RelativeLayout>(R.id.advContainer).removeAllViews()
                holder.view.findViewById<RelativeLayout>(R.id.advView).visibility=View.INVISIBLE
            }, 5000)
        } else {
            holder.view.findViewById<RelativeLayout>(R.id.advView).visibility=View.INVISIBLE
        }
    }
}
