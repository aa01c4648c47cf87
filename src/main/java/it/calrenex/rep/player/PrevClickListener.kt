/*
 * Passes every tap to PlayerController.prev with the stored activity, ignoring the tapped view.
 */
package it.calrenex.rep.player

import android.app.Activity
import android.view.View

import it.calrenex.rep.service.audio.PlayerController

class PrevClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        PlayerController.prev(activity)
    }
}
