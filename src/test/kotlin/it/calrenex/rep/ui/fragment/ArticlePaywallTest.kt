package it.calrenex.rep.ui.fragment

import android.view.View
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.WebViewHost
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.utils.ContentResolverUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The article paywall: a premium Rep article shows the paywall page in ArticleFragment's paywall web view;
 * a sign-in there closes the page and reloads the article, which stays closed to a user who doesn't subscribe.
 */
@RunWith(RepTestRunner::class)
class ArticlePaywallTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signingInOnThePaywallOfAPremiumArticleReloadsItStillClosedToANonSubscriber() {
        PreferencesManager.saveOnBoarding(app, false)
        assertTrue(AppHost.idleUntil { RepApplication.instance.loggedInUser != null })
        val url = WebViewHost.HOST + "rep.calrenex.it/cronaca/2024/05/02/news/inchiesta_sull_acqua-2001/"
        val screen = AppHost.launch(DetailActivity::class.java, ContentResolverUtils.resolveIntentFromUrl(app, null, url))
        AppHost.advance(500)
        val paywall = screen.findViewById<View>(R.id.paywall)
        assertTrue(AppHost.idleUntil { paywall.visibility == View.VISIBLE })
        val page = WebViewHost(screen.findViewById(R.id.paywallWebview)).load()
        assertTrue(page.text.contains("Questo articolo è riservato agli abbonati."))

        page.tap("Hai già un account? Accedi")
        assertTrue(page.url.startsWith(WebViewHost.HOST + "gw/wi/dev.login?"))
        page.submit("user" to "mario.rossi@calrenex.it", "password" to "rep2024")

        assertTrue(AppHost.idleUntil { RepApplication.instance.loggedInUser?.isLogged == true })
        // the page closed and the article reloaded: its paywall again, since Mario doesn't subscribe
        assertTrue(AppHost.idleUntil { page.url.startsWith(WebViewHost.HOST + "gw/wi/dev.paywall?") })
        assertEquals(View.VISIBLE, paywall.visibility)
        assertEquals(false, RepApplication.instance.loggedInUser?.authorization)
    }
}
