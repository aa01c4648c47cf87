package it.calrenex.rep

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.profile.ProfiloWebFragment
import it.calrenex.rep.utils.ContentResolverUtils
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder

/**
 * Plays the part of a WebView for the web pages the app shows (sign-in, registration, paywall, profile):
 * Robolectric's WebView loads nothing, so this fetches the page the app loaded from the content server, and
 * follows the links a user taps and posts the forms a user fills in, handing each navigation (redirects too)
 * to the app's WebViewClient first, as a WebView does.
 */
class WebViewHost(val webView: WebView) {

    /** The HTML the page shows, and the address its links are relative to. */
    var html = ""
        private set
    private var base = ""

    val url: String get() = shadowOf(webView).lastLoadedUrl

    /** The text the page shows. */
    val text: String get() = html.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").let { unescape(it) }

    /** Shows the page the app last loaded into the web view. */
    fun load(): WebViewHost {
        base = url
        html = if (url.startsWith("http")) request(url, null).second else ""
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        return this
    }

    /** Taps the link whose text contains [linkText]. */
    fun tap(linkText: String) {
        val href = Regex("<a href=\"([^\"]*)\">([^<]*)</a>").findAll(html).first { it.groupValues[2].contains(linkText) }
        navigate(URI(base).resolve(unescape(href.groupValues[1])).toString())
    }

    /** Fills the page's form with [fields] (its hidden fields are sent as they are) and submits it. */
    fun submit(vararg fields: Pair<String, String>) {
        val action = Regex("<form method=\"post\" action=\"([^\"]*)\">").find(html)!!.groupValues[1]
        val hidden = Regex("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").findAll(html)
            .map { unescape(it.groupValues[1]) to unescape(it.groupValues[2]) }
        val body = (hidden + fields).joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
        val target = URI(base).resolve(action).toString()
        val (location, answer) = request(target, body)
        if (location != null) navigate(URI(target).resolve(location).toString()) else { base = target; html = answer }
    }

    /** A navigation of the page: the app's WebViewClient may take it; otherwise the page loads. */
    fun navigate(target: String) {
        if (!shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, target)) {
            webView.loadUrl(target)
            load()
        }
    }

    /** GET, or POST of a form when [form] is given; answers the redirect's location, or the page. */
    private fun request(target: String, form: String?): Pair<String?, String> {
        val connection = URL(target).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        val code = connection.responseCode
        if (code in 300..399) return connection.getHeaderField("Location") to ""
        return null to (if (code < 400) connection.inputStream else connection.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun unescape(s: String) = s.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")

    companion object {
        /** The content server's address, as the app's settings name it. */
        val HOST: String get() = "http://127.0.0.1:" + TestRepApplication.server.port() + "/"

        /**
         * Opens the page of [url] (a config URL whose `$` parameters are filled in as the app does) the way the
         * app's screens open it, through the router; answers the screen and its page.
         */
        fun open(url: String): Pair<DetailActivity, WebViewHost> {
            val app = RepApplication.instance
            val address = AuthInterceptor.replaceAuthParamsInUrl(app, url, app.loggedInUser)
            val screen = AppHost.launch(DetailActivity::class.java, ContentResolverUtils.resolveIntentFromUrl(app, null, address))
            AppHost.advance(100)
            return screen to ofProfilePage(screen)!!
        }

        /** The web view of the sign-in/paywall page open in [activity], showing the page it loaded. */
        fun ofProfilePage(activity: FragmentActivity): WebViewHost? {
            val page = activity.supportFragmentManager.fragments.filterIsInstance<ProfiloWebFragment>().lastOrNull() ?: return null
            return WebViewHost(page.dialog!!.findViewById(R.id.web_view)).load()
        }
    }
}
