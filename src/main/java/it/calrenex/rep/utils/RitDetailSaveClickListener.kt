/*
 * Saves an article to favorites on tap when a user is logged in, and otherwise asks for a login.
 * For a logged-in user it stores the article through ParseUtils, using the parent binder's context
 * and root view. It then sets the save icon from whether the article is now in favorites.
 * Otherwise it records app_salva as the last action and shows the login prompt.
 */
package it.calrenex.rep.utils

import android.view.View
import android.widget.ImageView
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.tracking.WebTrekkUtils

class RitDetailSaveClickListener(private val key: Any, private val article: Article, private val service: Service?, private val parent: RitDetailOptionsBinder) : View.OnClickListener {

    override fun onClick(view: View) {
        var processDone = false
        val userProfile = RepApplication.instance.loggedInUser
        if (userProfile != null && userProfile.isLogged) {
            ParseUtils.saveArticleOnParse(parent.context, parent.rootView, service, article)
            parent.options.findViewById<ImageView>(R.id.buttonSaveArticle).setImageResource(
                    if (FavoritesUtils.checkIfArticleIsInFavorites(key as String, article)) R.drawable.save_plus_blue else R.drawable.save_plus)
            processDone = true
        }
        if (!processDone) {
            // With no current activity, nothing is shown and the last action is not recorded.
            RepApplication.instance.currentActivity?.let {
                RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_salva
                AlertsUtils.showLoginMissing(it, ComposeRitDetailEmptyBooleanAction)
            }
        }
    }

}
