/*
 * Handles a tap on one star of the rating footer. It fills the stars up to the chosen vote, shows
 * a progress bar, and removes every star's click listener so the vote is sent once. It then posts
 * the vote for the article through NetworkManager, whose callback hides the progress bar and shows
 * a success message.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.EmbeddedContent
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager

class RepDetailStarClickListener(private val ratingFooter: View, private val context: Context,
                                 private val rootView: View, private val articleContent: Content, private val photoEmbeds: List<EmbeddedContent>?, private val trackingService: Service?) : View.OnClickListener {

    override fun onClick(view: View) {
        // The star's tag holds its vote value
        val rating = view.tag.toString().toInt()
        for (i in 0 until ratingFooter.findViewById<LinearLayout>(R.id.starContainer).childCount) {
            val imageView = ratingFooter.findViewById<LinearLayout>(R.id.starContainer).getChildAt(i) as ImageView
            // Stars are indexed from 0, so a vote of 3 fills children 0, 1 and 2 and empties the
            // rest.
            imageView.setImageResource(if (i < rating) R.drawable.vote_full else R.drawable.vote_empty)
        }
        ratingFooter.findViewById<ProgressBar>(R.id.ratingProgress).visibility = View.VISIBLE
        // Disable further votes while the rating is sent
        for (i in 0 until ratingFooter.findViewById<LinearLayout>(R.id.starContainer).childCount) {
            val imageView = ratingFooter.findViewById<LinearLayout>(R.id.starContainer).getChildAt(i) as ImageView
            imageView.setOnClickListener(null)
        }
        // The vote is keyed by the article's href. The stars keep no listeners after this, so
        // another vote needs the footer to be bound again.
        NetworkManager(context).setArticleRatings(articleContent.href, rating) {
            ratingFooter.findViewById<ProgressBar>(R.id.ratingProgress).visibility = View.INVISIBLE
            ratingFooter.findViewById<TextView>(R.id.ratingSuccessMessage).visibility = View.VISIBLE
        }
    }
}
