/*
 * Callback for a content-availability check. It hides the progress bar, then lets the fragment
 * finish the article with the embed counts and a flag saying whether the content may be shown.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.apnProfile.RepContentAvailableResponse
import it.calrenex.rep.model.newsfeed.Content

internal class ArticleLoadRitCallback(
    private val fotoEmbeds: Int,
    private val videoEmbeds: Int,
    private val context: Context,
    private val content: Content,
    private val holder: ArticleLoadHolder
) : (RepContentAvailableResponse?) -> Unit {

    override fun invoke(response: RepContentAvailableResponse?) {
        holder.view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        // The flag comes from response.showContent when a response arrived, otherwise from the
        // logged-in user's authorization; a null on either path becomes false.
        holder.fragment.completeRitArticle(
            holder.view, holder.contentUrl, fotoEmbeds, videoEmbeds,
            (if (response != null) response.showContent else RepApplication.instance.loggedInUser?.authorization) ?: false
        )
    }
}
