/*
 * Shows a full-screen paywall over a container. After the base class removes any attached previous
 * paywall, it inflates the layout, sets the message, chooses the button label and target from the
 * logged-in user, and adds the view. Tapping the button loads the remote config and opens the
 * chosen service's feed URL with auth parameters filled in for the current user.
 */
package it.calrenex.rep.paywall

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.ui.widget.RepTextView

class RepPaywallManager(activity: Activity, view: ViewGroup) : PaywallManager(activity, view) {

    enum class Paywall {
        register,
        subscribe
    }
    
    override fun showPaywall() {
        super.showPaywall()
        paywall = activity.layoutInflater.inflate(R.layout.rep_paywall, null)
        paywall?.findViewById<RepTextView>(R.id.message)?.text = message

        // Stays subscribe when there is no user or the user is premium and logged in; the button
        // then keeps its layout label.
        var paywallType = Paywall.subscribe
        RepApplication.instance.loggedInUser?.let { repUser ->
            if (!repUser.isPremium) {
                paywall?.findViewById<Button>(R.id.enter)?.text = activity.getString(R.string.enter)
                paywallType = Paywall.subscribe
            } else if (!repUser.isLogged) {
                paywall?.findViewById<Button>(R.id.enter)?.text = activity.getString(R.string.login)
                paywallType = Paywall.register
            }
        }

        paywall?.findViewById<Button>(R.id.enter)?.setOnClickListener {
            PreferencesManager.getRemoteConfig(activity) { remoteConfig ->
                // Registration uses its own service; otherwise the paywall service is opened
                var paywallUrl = remoteConfig.paywallService
                if (paywallType == Paywall.register) {
                    paywallUrl = remoteConfig.registrazioneService
                }
                // Nothing opens if the chosen service or its feed URL is null.
                paywallUrl?.feedUrl?.let { feedUrl ->
                    val fullUrl = AuthInterceptor.replaceAuthParamsInUrl(activity, feedUrl, RepApplication.instance.loggedInUser)
                    ContentResolverUtils.resolveContentUrl(activity, null, fullUrl)
                }
            }
        }

        // MATCH_PARENT in both dimensions makes the paywall cover the whole container.
        view.addView(paywall, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }
}
