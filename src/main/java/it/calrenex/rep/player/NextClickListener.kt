/*
 * Passes every tap to PlayerController.next with the stored activity, ignoring the tapped view.
 */
package it.calrenex.rep.player

import android.app.Activity
import android.view.View

import it.calrenex.rep.service.audio.PlayerController

class NextClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        PlayerController.next(activity)
    }
}
