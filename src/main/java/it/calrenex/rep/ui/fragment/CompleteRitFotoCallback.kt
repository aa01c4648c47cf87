/*
 * Hides the progress bar, then completes the RitFoto article with a show flag. The flag comes from
 * the response's showContent, or from the logged-in user's authorization when the response is
 * null, and is false when neither gives a value.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.view.View
import android.widget.ProgressBar

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.apnProfile.RepContentAvailableResponse
import it.calrenex.rep.model.newsfeed.Content

internal class CompleteRitFotoCallback(val context: Context, val content: Content, val outer: ArticleContentLambda) : Function1<RepContentAvailableResponse?, Unit> {
    override fun invoke(response: RepContentAvailableResponse?) {
        outer.view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        // A non-null response whose showContent is null also gives false, and in that case the
        // user is not checked.
        outer.fragment.completeRitFotoArticle(outer.view, outer.contentUrl, (if (response != null) response.showContent else RepApplication.instance.loggedInUser?.authorization) ?: false)
    }

}
