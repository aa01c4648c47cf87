/*
 * Hides the progress bar, then completes the Rep article with a show flag. The flag is the
 * response's showContent if a response arrived, otherwise the logged-in user's authorization, and
 * false if there is no user.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.view.View
import android.widget.ProgressBar

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.apnProfile.RepContentAvailableResponse
import it.calrenex.rep.model.newsfeed.Content

internal class CompleteRepCallback(val context: Context, val content: Content, val outer: ArticleContentLambda) : Function1<RepContentAvailableResponse?, Unit> {
    override fun invoke(response: RepContentAvailableResponse?) {
        outer.view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        // For example, a null response with no logged-in user gives false.
        outer.fragment.completeRepArticle(outer.view, outer.contentUrl, (if (response != null) response.showContent else RepApplication.instance.loggedInUser?.authorization) ?: false)
    }
}
