/*
 * Shows or hides a paywall based on login state. While the fragment is resumed, a LoginReceiver
 * listens for the login broadcast and reruns checkIfPaywallShouldShow. The paywall is hidden only
 * for a logged-in user whose profile has showSettings.
 */
package it.calrenex.rep.ui.fragment.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import it.calrenex.rep.RepApplication
import it.calrenex.rep.paywall.PaywallManager

open class BasePaywallFragment : BaseFragment() {


    var paywall: PaywallManager? = null

    open fun onLoginStatusChanged() {
        checkIfPaywallShouldShow()
    }

    /**
     * Returns true unless the logged-in profile has showSettings. With a null paywall it shows and
     * hides nothing, yet still returns true.
     */
    fun checkIfPaywallShouldShow(): Boolean {
        val paywall = paywall

        var shouldShow = true

        if (paywall != null) {
            val profile = RepApplication.instance.loggedInUser

            if (profile != null && profile.showSettings) {
                shouldShow = false
                paywall.hidePaywall()
            }

            if (shouldShow) paywall.showPaywall()
        }

        return shouldShow
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause on the same receiver instance, so login broadcasts reach this
        // fragment only while it is resumed.
        activity?.registerReceiver(receiver, IntentFilter(LoginReceiver.INTENTFILTER))
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(receiver)
    }

    var receiver = LoginReceiver { onLoginStatusChanged() }

    class LoginReceiver(val listener: (Any?) -> Unit) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Passes the intent along; the listener built in this class ignores it.
            listener(intent)
        }

        companion object {
            const val INTENTFILTER = "it.elemedia.calrenex.it.androidLogin"
        }
    }


}
