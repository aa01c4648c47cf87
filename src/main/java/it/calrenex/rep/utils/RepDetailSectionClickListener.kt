/*
 * Opens the Rep audio-video section on tap by starting the intent that
 * PushNotification.goToSection builds for that face and page.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.view.View
import it.calrenex.rep.model.push.PushNotification
import it.calrenex.rep.ui.fragment.MainFragment

class RepDetailSectionClickListener(private val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        context.startActivity(PushNotification.goToSection(context, MainFragment.Companion.Face.Rep, MainFragment.Companion.OpenPage.AudioVideo))
    }

}
