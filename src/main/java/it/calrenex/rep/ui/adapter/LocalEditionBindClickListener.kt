/*
 * Click handler for the local edition selector. For a logged-in user, it lists the holder's local
 * editions in a dialog. Choosing one saves the category to preferences, shows its label, tracks
 * it, and moves the edition pager to the same index. Any other user gets the login-missing alert
 * on the current activity, if there is one, after the save action is recorded as the last action
 * event.
 */
package it.calrenex.rep.ui.adapter

import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.AlertsUtils

class LocalEditionBindClickListener(
    private val thisWith: View,
    private val holder: RitArticlesAdapter.LocalEditionViewHolder,
    private val listener: (Article) -> Unit,
    private val listenerSave: (Article) -> Unit,
    private val listenerShare: (Article) -> Unit,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Stays true unless a logged-in user is found, and decides whether the login prompt below
        // runs.
        var callDefatult = true
        val loggedInUser = RepApplication.instance.loggedInUser
        if (loggedInUser != null && loggedInUser.isLogged) {
            callDefatult = false
            val builder: AlertDialog.Builder = AlertDialog.Builder(thisWith.context)
            val arrayAdapter = ArrayAdapter<Any?>(thisWith.context,
                android.R.layout.select_dialog_item)
            // Dialog rows follow the order of listLocalEdition, so the chosen index i points to
            // the same article in the list and the same page in the pager.
            for (article: Article in holder.listLocalEdition) {
                // The label drops every "rep-" and is upper-cased; for example, a category
                // "rep-abc" is shown as "ABC".
                arrayAdapter.add(article.category?.replace("rep-", "")?.toUpperCase())
            }
            builder.setAdapter(arrayAdapter) { _: DialogInterface?, i: Int ->
                PreferencesManager.saveLocalEdition(
                    thisWith.context, holder.listLocalEdition[i]
                    .category)
                val text = thisWith.findViewById<RepTextView>(R.id.textLocalEditionSelect)
                text.text = holder.listLocalEdition[i]
                    .category?.replace("rep-", "")?.toUpperCase()
                // Tracking reads the label back from the view just updated, so it sends the
                // displayed label in lower case, e.g. "abc".
                WebTrekkUtils.trackSetLocalEdition(thisWith.context,
                        (thisWith.findViewById<View>(R.id.textLocalEditionSelect)
                                as RepTextView).text.toString().toLowerCase())
                val viewPager = thisWith.findViewById<ViewPager>(R.id.pagerLocalEdition)
                viewPager.currentItem = i
            }
            builder.show()
        }
        if (callDefatult) {
            val currentActivity = RepApplication.instance.currentActivity
            // Without a current activity, neither the last action event nor the alert is set, and
            // the click has no effect.
            if (currentActivity != null) {
                RepApplication.instance.lastActionEvent = WebTrekkUtils.ActionEvent.app_salva
                AlertsUtils.showLoginMissing(currentActivity, LocalEditionLoginMissingListener)
            }
        }
    }
}
