/*
 * Sets up a WebView to show remote paywall and login pages and turns special URLs those pages
 * navigate to into native actions. composePaywall turns on JavaScript, software rendering, a
 * custom user agent and a LoginWebViewClient, then loads the landing page. It then checks in the
 * background, against feed URLs from remote config, whether that page is the paywall or the login
 * page, so it can send a tracking event. LoginWebViewClient catches each navigation and matches
 * command substrings in a fixed order. The matches drive ProfileListener callbacks, in-app billing
 * and the external browser. A purchase runs from queryProductsToBill to
 * apnGatewayProcessSwgEntitlement, then to executeLogin and the URL from getPurchaseUrl.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.purchase.PurchaseResponse
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.profile.ProfiloWebFragment
import java.net.URL

class PaywallComposerUtils {
    companion object {
        /**
         * Commands are found by substring anywhere in the URL with contains, except LOGIN_COMMAND,
         * which must end the URL.
         */
        private const val CLOSE_COMMAND: String = "//profilo.close"
        private const val CLOSE_COMMAND_POPUP: String = "//close"
        private const val BUY_COMMAND: String = "//buy"
        private const val LOGIN_COMMAND: String = "//login"
        private const val LOGOUT_COMMAND: String = "/dev.unbind"
        private const val REFRESH_COMMAND: String = "//refresh"
        private const val REGISTER_COMMAND: String = "registrazione"
        private const val BROWSER_COMMAND: String = "//browser/"
        private const val ERROR: String = "/error.jsp"
        private const val GOOGLE_SIGN_IN: String = "//google.sign-in"
        private const val FACEBOOK_SIGN_IN: String = "//facebook.sign-in"
        private const val PURCHASE_FEEDBACK_SUFFIX: String = "wi/dev.purchasecomplete"

        /**
         * Joins the gateway base URL from remote config, the purchase-complete suffix, the token
         * as the transactionId value and the login query parameters.
         */
        fun getPurchaseUrl(context: Context, token: String): String {
            return PreferencesManager.getRemoteConfig(context).config.apnGatewayBaseUrl +
                    PURCHASE_FEEDBACK_SUFFIX + "?transactionId=" + token + "&" +
                    ApnGatewayServices.getLoginParamsQuery(context)
        }

        fun composePaywall(context: Context, webView: WebView, progressBar: ProgressBar?, landingPage: String?,
                           listener: ProfiloWebFragment.ProfileListener?) {
            webView.settings.run {
                javaScriptEnabled = true
            }
            // render the web view in software
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

            webView.webViewClient =
                LoginWebViewClient(
                    context, landingPage, webView, progressBar, listener)
            webView.settings.userAgentString = ApnGatewayServices.getUserAgent(context)
            // With a null landing page the client is still installed but nothing is loaded or
            // tracked.
            landingPage?.let {
                webView.loadUrl(it)
                // Both checks answer through remote-config callbacks after loadUrl. Each clears
                // lastActionEvent on a match, so whichever matches first uses the pending event.
                checkIsPaywall(context, it) { isPaywall ->
                    if(isPaywall) {
                        WebTrekkUtils.trackPaywall(
                            context,
                            RepApplication.instance.lastSelectedFace.tag,
                            RepApplication.instance.lastActionEvent)
                        RepApplication.instance.lastActionEvent = null
                    }
                }
                checkIsLogin(context, it) { isLogin ->
                    if(isLogin) {
                        WebTrekkUtils.trackGoToRegister(
                            context,
                            RepApplication.instance.lastSelectedFace.tag,
                            RepApplication.instance.lastActionEvent)
                        RepApplication.instance.lastActionEvent = null
                    }
                }
            }
        }

        /**
         * A null page gets only false. An empty string gets false and still runs the prefix check.
         * If paywallService or its feedUrl is null, the callback never runs.
         */
        fun checkIsPaywall(context: Context, landingPage: String?, callback: (Boolean) -> Unit) {
            if(TextUtils.isEmpty(landingPage)) {
                callback.invoke(false)
            }

            landingPage?.apply {
                PreferencesManager.getRemoteConfig(context) {
                    it.paywallService?.feedUrl?.let { feedUrl ->
                        callback.invoke(this.startsWith(feedUrl.substringBefore("?")))
                    }
                }
            }
        }

        fun checkIsLogin(context: Context, landingPage: String?, callback: (Boolean) -> Unit) {
            if(TextUtils.isEmpty(landingPage)) {
                callback.invoke(false)
            }

            landingPage?.apply {
                PreferencesManager.getRemoteConfig(context) {
                    it.loginService?.feedUrl?.let { feedUrl ->
                        callback.invoke(this.startsWith(feedUrl.substringBefore("?")))
                    }
                }
            }
        }

        fun getBaseUrl(landingPage: String) : String {
            val url = URL(landingPage)
            var baseUrl = "${url.protocol}://${url.authority}"
            val path = landingPage.replace(baseUrl, "")
            // The extra "/" lets a single-segment path such as "/shop" still end in a slash, so
            // substringBefore yields "shop".
            baseUrl += "/" + (path + "/").substringAfter("/").substringBefore("/") + "/wi/dev.login.social"
            return baseUrl
        }

        class LoginWebViewClient(val context: Context, val landingPage: String?, val webView: WebView?,
                                 val progressBar: ProgressBar?,
                                 val listener: ProfiloWebFragment.ProfileListener?) : WebViewClient() {
            /**
             * Returning true stops the WebView from loading the URL, and returning false lets it
             * load. The first matching branch wins, so order decides which command applies.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("URL", url)
                when {
                    url.contains(CLOSE_COMMAND) -> {
                        listener?.executeLogin()
                        listener?.closePopup()
                    }
                    url.contains(CLOSE_COMMAND_POPUP) ||
                    url.contains(ERROR)-> { listener?.closePopup() }
                    url.contains(BUY_COMMAND) -> {
                        // Everything after "//buy/" is the SKU, so ".../buy/premium_month" gives
                        // "premium_month". Without that marker, substringAfter returns the whole
                        // URL.
                        val sku = url.substringAfter(BUY_COMMAND + "/")
                        progressBar?.visibility = View.VISIBLE
                        // The progress bar stays visible until billing calls back. A null purchase
                        // only hides it.
                        RepApplication.instance.queryProductsToBill(sku) { purchase ->
                            progressBar?.visibility = View.GONE
                            purchase?.let {
                                NetworkManager(context).apnGatewayProcessSwgEntitlement(
                                    PurchaseResponse.initWithPurchase(
                                        purchase
                                    ).toString()) {
                                    listener?.executeLogin()
                                    webView?.loadUrl(getPurchaseUrl(context, sku))
                                }
                            }
                        }
                    }
                    url.endsWith(LOGIN_COMMAND) || url.contains(REGISTER_COMMAND) -> listener?.executeLogin()
                    url.contains(REFRESH_COMMAND) -> {
                        listener?.executeLogin()
                        landingPage?.let { view.loadUrl(it) }
                    }
                    url.contains(REGISTER_COMMAND) -> return false
                    // Logout notifies the listener and still lets the page load.
                    url.contains(LOGOUT_COMMAND) -> {
                        listener?.executeLogout()
                        return false
                    }
                    url.contains(BROWSER_COMMAND) -> {
                        // Only the "url" query parameter is opened. Any failure to start the
                        // activity is caught and ignored. The popup closes only when that
                        // parameter exists.
                        Utils.getUrlParameters(url)?.get("url")?.let {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                                context.startActivity(intent)
                            } catch (e: Exception) {
                            }
                            listener?.closePopup()
                        }
                    }
                    url.contains(GOOGLE_SIGN_IN) -> {
                        // landingPage!! throws if the client was built without a landing page.
                        // Loading about:blank afterwards clears the page once social login has
                        // been handed off.
                        listener?.executeGoogleLogin(webView, getBaseUrl(landingPage!!), landingPage)
                        webView?.loadUrl("about:blank")
                    }
                    url.contains(FACEBOOK_SIGN_IN) -> {
                        listener?.executeFacebookLogin(webView, getBaseUrl(landingPage!!), landingPage)
                        webView?.loadUrl("about:blank")
                    }
                    else -> return false
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // super is called only when a favicon is present. The progress bar is shown at
                // each page start and hidden again in onPageFinished.
                favicon?.let {
                    super.onPageStarted(view, url, favicon!!)
                }
                progressBar?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar?.visibility = View.GONE
            }
        }
    }
}
