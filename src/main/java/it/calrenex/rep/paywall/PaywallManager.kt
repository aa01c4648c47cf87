/*
 * Base paywall manager that keeps the container, the current paywall view and its message;
 * subclasses add the view.
 */
package it.calrenex.rep.paywall

import android.app.Activity
import android.view.View
import android.view.ViewGroup

open class PaywallManager(val activity: Activity, val view: ViewGroup) {

    var paywall: View? = null
    var message: String? = null

    open fun showPaywall() {
        // indexOfChild gives -1 when the paywall is not attached, so only an attached paywall is
        // removed.
        if (paywall != null && view.indexOfChild(paywall) != -1) {
            hidePaywall()
        }
    }

    open fun hidePaywall() {
        view.removeView(paywall)
    }
}
