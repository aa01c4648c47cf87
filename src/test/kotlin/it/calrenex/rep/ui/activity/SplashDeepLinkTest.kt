/*
 * Drives SplashActivity with ACTION_VIEW intents built from a web link and from an android-app
 * link, and checks what follows. The splash finishes at once in every test. A plain link leads to
 * an article screen that shows the article body. A link with force_login=1 starts no screen and
 * sends the gateway login request instead.
 */
package it.calrenex.rep.ui.activity

import android.content.Intent
import android.net.Uri
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.fragment.ArticleScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Links from outside the app: the splash hands them to the article screen and closes. */
@RunWith(RepTestRunner::class)
class SplashDeepLinkTest {

    private val path get() = ArticleScreen.HOST.removePrefix("http://") + "www.calrenex.it/cronaca/2024/05/02/news/incendio_nel_centro_storico-1001/"

    /**
     * appStarted first waits out the start-up login and resets the request mark, so requested() in
     * the last test counts only requests made after this point.
     */
    private fun follow(link: String): SplashActivity {
        ArticleScreen.appStarted()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ArticleScreen.app, SplashActivity::class.java)
        return AppHost.launch(SplashActivity::class.java, view).also { assertTrue(it.isFinishing) }
    }

    @Test
    fun webLinkOpensTheArticle() {
        follow("http://$path")

        val article = ArticleScreen.next("Un incendio è divampato all'alba")
        assertEquals(WebTrekkUtils.FromOrigin.fromGoogleIndex, article.intent.getSerializableExtra("from_key"))
    }

    @Test
    fun appLinkOpensTheArticleOfItsWebAddress() {
        follow("android-app://it.elemedia.calrenex.it.android/calrenex/$path")

        val article = ArticleScreen.next("Un incendio è divampato all'alba")
        // The expected href uses https rather than the http of the web-link test, so the address
        // read from the app link is rebuilt with that scheme.
        assertEquals("https://$path", (article.fragment as ArticleFragment).article?.href)
    }

    @Test
    fun forceLoginLinkOnlyLogsIn() {
        follow("http://$path?force_login=1")

        assertNull(shadowOf(ArticleScreen.app).nextStartedActivity)
        assertTrue(AppHost.idleUntil { ArticleScreen.requested("POST /gw/login") })
    }
}
