/*
 * Adds social login and the paywall and profile popups on top of BaseActivity. onCreate builds the
 * Google and Facebook login managers, and onActivityResult forwards every result to both.
 * paywallListener turns ProfiloWebFragment events into app login or logout and into native social
 * sign-in. After sign-in the WebView loads an auth URL built by getSocialAuthUrl. Each popup
 * fragment is added under the TAG_PROFILE back-stack name, so closePopup pops them together. The
 * onSavedState checks stop transactions once state is saved.
 */
package it.calrenex.rep.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.social.FacebookLoginManager
import it.calrenex.rep.social.GoogleLoginManager
import it.calrenex.rep.social.LoginSocialListener
import it.calrenex.rep.ui.fragment.profile.ProfiloWebFragment
import it.calrenex.rep.ui.fragment.profile.SettingsFragment
import it.calrenex.rep.utils.ContentResolverUtils

open class BasePaywallActivity : BaseActivity() {

    companion object {
        /**
         * Used as both the fragment tag and the back-stack entry name, which closePopup pops
         * inclusively.
         */
        const val TAG_PROFILE = "fragment_profile"
    }

    var googleLoginManager: GoogleLoginManager? = null
    var facebookLoginManager: FacebookLoginManager? = null
    /**
     * Runs only after closePopup has actually popped the profile stack.
     */
    var articlePaywallListener: (() -> Unit)? = null
    /**
     * Default listener, used by showPaywall and by the no-argument showUserMenu.
     */
    var paywallListener: ProfiloWebFragment.ProfileListener = object : ProfiloWebFragment.ProfileListener {
        override fun executeLogout() {
            RepApplication.instance.executeLogout()
        }

        override fun executeLogin() {
            RepApplication.instance.executeLoginToApnGateway(false)
        }

        override fun closePopup() {
            // A pop after state is saved would throw IllegalStateException, so the close and
            // articlePaywallListener are both skipped then.
            if (!onSavedState) {
                supportFragmentManager.popBackStack(TAG_PROFILE, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                articlePaywallListener?.invoke()
            }
        }

        override fun executeFacebookLogin(webview: WebView, baseUrl: String, cancelUrl: String) {

            // Success loads the auth URL carrying the token. Error and cancel both load cancelUrl,
            // so the web page continues its own flow.
            facebookLoginManager?.signIn(this@BasePaywallActivity, true, object : LoginSocialListener {
                override fun onSuccess(token: String) {
                    webview?.loadUrl(getSocialAuthUrl(baseUrl, token, SocialType.facebook))
                }

                override fun onError() {
                    webview?.loadUrl(cancelUrl)
                    Log.d("ONERROR", "error")
                }

                override fun onCancel() {
                    webview?.loadUrl(cancelUrl)
                    Log.d("ONCANCEL", "cancel")
                }
            })

        }

        // Same flow as the Facebook login, tagged SocialType.google.
        override fun executeGoogleLogin(webview: WebView, baseUrl: String, cancelUrl: String) {
            googleLoginManager?.signIn(this@BasePaywallActivity, true, object : LoginSocialListener {
                override fun onSuccess(token: String) {
                    webview?.loadUrl(getSocialAuthUrl(baseUrl, token, SocialType.google))
                }

                override fun onError() {
                    webview?.loadUrl(cancelUrl)
                    Log.d("ONERROR", "error")
                }

                override fun onCancel() {
                    webview?.loadUrl(cancelUrl)
                    Log.d("ONCANCEL", "cancel")
                }
            });

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The managers are null before this point, which is why every use goes through ?.
        googleLoginManager = GoogleLoginManager()
        facebookLoginManager = FacebookLoginManager()

        googleLoginManager?.onCreate(this)
        facebookLoginManager?.onCreate(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the Facebook manager receives onDestroy.
        facebookLoginManager?.onDestroy()
    }

    /**
     * Lowercase names, because name is sent verbatim as the tipo_social value.
     */
    enum class SocialType {
        facebook,
        google
    }

    /**
     * For base B, token T and google the result is B?accessToken=T&tipo_social=google& followed by
     * the login params. A null token is written as "null". Only the base URL is logged, not the
     * token.
     */
    fun getSocialAuthUrl(baseUrl: String, token: String?, type: SocialType): String {
        val newUrl = baseUrl +
                "?accessToken=" + token + "&tipo_social=" + "${type.name}" + "&" + ApnGatewayServices.getLoginParamsQuery(this)
        Log.d("SOCIAL_URL", baseUrl)
        return newUrl
    }

    open fun showUserMenu() {
        showUserMenu(paywallListener)
    }

    fun showUserMenu(customListener: ProfiloWebFragment.ProfileListener) {
        // Without a logged-in user, a toast is shown and no fragment is added.
        if (RepApplication.instance.loggedInUser != null) {

            val supportManager = supportFragmentManager
            val f = SettingsFragment.newInstance()
            supportManager
                    .beginTransaction()
                    .add(f, TAG_PROFILE)
                    .addToBackStack(TAG_PROFILE)
                    .commit()
            // Every fragment SettingsFragment passes on joins the same TAG_PROFILE stack.
            // ProfiloWebFragments get customListener, so their events reach the caller's listener.
            f.segueListener = { fragment ->
                if (fragment is ProfiloWebFragment) {
                    fragment.setProfileListener(customListener)
                }

                supportManager
                        .beginTransaction()
                        .add(fragment, TAG_PROFILE)
                        .addToBackStack(TAG_PROFILE)
                        .commit()
            }

        } else {
            Toast.makeText(applicationContext, R.string.unavailable_service, Toast.LENGTH_LONG).show()
        }
    }


    fun showPaywall(url: String, service: Service?) {

        // Calls made after state is saved are dropped silently.
        if (!onSavedState) {
            val supportManager = supportFragmentManager
            val f = ProfiloWebFragment.newInstance(url, service)
            f.setProfileListener(paywallListener)
            supportManager
                    .beginTransaction()
                    .add(f, TAG_PROFILE)
                    .addToBackStack(TAG_PROFILE)
                    .commit()
        }

    }

    fun showLogin() {
        // Does nothing when the remote config has no login service or feed URL. Auth placeholders
        // are filled from the current user, who may be null.
        PreferencesManager.getRemoteConfig(this) {
            it.loginService?.feedUrl?.let { loginFeedUrl ->
                val url = AuthInterceptor.replaceAuthParamsInUrl(this, loginFeedUrl, RepApplication.instance.loggedInUser)
                ContentResolverUtils.resolveContentUrl(this, null, url)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super handles the player result for request 101. Both login managers then see every
        // result, including 101.
        super.onActivityResult(requestCode, resultCode, data)
        googleLoginManager?.onActivityResult(requestCode, resultCode, data, null)
        facebookLoginManager?.onActivityResult(requestCode, resultCode, data, null)
    }

}
