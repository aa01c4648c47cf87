package it.calrenex.rep.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.tracking.WebTrekkUtils

/**
 * Lets a logged-in user vote an article from 1 to 5 stars.
 */
class RatingsHandler(private val context: Context) {

    /**
     * Without a logged-in user the login prompt is shown instead, if there is a current activity.
     * [callback] gets the article's ratings after the vote, or null when the vote failed.
     */
    fun checkUserAndShowDialog(articleUrl: String?, callback: (ArticleRatings?) -> Unit) {
        val userProfile = RepApplication.instance.loggedInUser
        if (userProfile != null && userProfile.isLogged) {
            AlertDialog.Builder(context, R.style.RitDialogTheme)
                .setTitle(R.string.app_name)
                .setItems((1..5).map { "\u2605".repeat(it) }.toTypedArray()) { _, which ->
                    NetworkManager(context).setArticleRatings(articleUrl, which + 1, callback)
                }
                .create()
                .show()
        } else {
            RepApplication.instance.currentActivity?.let {
                RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_rating
                AlertsUtils.showLoginMissing(it, ComposeRitDetailEmptyBooleanAction)
            }
        }
    }
}
