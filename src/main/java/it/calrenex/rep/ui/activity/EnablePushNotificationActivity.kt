/*
 * Screen that prompts for push notifications. It skips the location lookup. It shows the
 * system-disabled notice only when notifications are off, offers a shortcut to app settings and
 * closes on tap.
 */
package it.calrenex.rep.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import it.calrenex.rep.R
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.PushEnableReminder
import it.calrenex.rep.utils.Utils

class EnablePushNotificationActivity : BaseActivity() {

    /**
     * No location lookup or permission flow on this screen.
     */
    override fun askLocationPermission() = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_enable_notifications)

        // Checked only at creation, so the notice does not update after returning from settings.
        findViewById<LinearLayout>(R.id.notificationsSystemDisabled).visibility =
                if (PushEnableReminder.checkIfPushAreSystemEnabled(applicationContext)) View.GONE else View.VISIBLE



        findViewById<RepTextView>(R.id.goToSettings).setOnClickListener { Utils.goToAppSettings(applicationContext) }
        findViewById<ImageView>(R.id.close).setOnClickListener { finish() }
    }
}
