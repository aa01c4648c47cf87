/*
 * Each case passes an address to resolveIntentFromUrl and reads the class name that the intent
 * carries under DetailActivity.FRAGMENT_CLASS. screenOf wraps this and fails when no intent comes
 * back. Addresses are built on ArticleScreen.HOST, so their paths are the served ones. The first
 * address is also checked for its arguments bundle, whose Article keeps the whole address as href.
 * A market: address instead gives a plain ACTION_VIEW intent that keeps the address unchanged.
 */
package it.calrenex.rep.utils

import android.content.Intent
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.fragment.ArticleScreen
import it.calrenex.rep.ui.fragment.AudioVideoDetailFragment
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.fragment.WebPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The router every link of the app goes through: which screen each kind of address opens. */
@RunWith(RepTestRunner::class)
class ContentResolverUtilsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so HOST is read on each use rather than once when the test instance is built.
     */
    private val host get() = ArticleScreen.HOST

    private fun screenOf(url: String) =
        ContentResolverUtils.resolveIntentFromUrl(app, null, url)!!.getStringExtra(DetailActivity.FRAGMENT_CLASS)

    @Test
    fun eachKindOfAddressOpensItsScreen() {
        val article = host + "www.calrenex.it/cronaca/2024/05/02/news/incendio_nel_centro_storico-1001/"
        val intent = ContentResolverUtils.resolveIntentFromUrl(app, null, article)!!
        assertEquals(ArticleFragment::class.java.name, intent.getStringExtra(DetailActivity.FRAGMENT_CLASS))
        val args = intent.getBundleExtra(DetailActivity.FRAGMENT_ARGUMENTS)!!
        assertEquals(article, (args.getSerializable(ArticleFragment.ARTICLE_KEY) as Article).href)

        // The JSON detail endpoint and the pwa path of the same article both lead to the article
        // screen, as the canonical address does.
        assertEquals(ArticleFragment::class.java.name, screenOf(host + "ws/detail/2024/05/02/1001/content.json"))
        assertEquals(ArticleFragment::class.java.name, screenOf(host + "pwa/2024/05/02/1001/"))
        // Audio articles, a series episode and a bare series page all open the audio-video detail.
        assertEquals(AudioVideoDetailFragment::class.java.name, screenOf(host + "rep.calrenex.it/audiovideo/audioarticoli/2024/05/02/"))
        assertEquals(AudioVideoDetailFragment::class.java.name, screenOf(host + "rep.calrenex.it/audiovideo/serie-301/stagione-1/episodio-2/"))
        assertEquals(AudioVideoDetailFragment::class.java.name, screenOf(host + "rep.calrenex.it/audiovideo/serie-301/"))
        // A paywall gateway address opens the main screen rather than a web page.
        assertEquals(MainFragment::class.java.name, screenOf(host + "gw/wi/dev.paywall?dev_id=android-a-1&articleURL=x"))
        // An address that matches none of the kinds above, such as a plain page, opens the web
        // page screen.
        assertEquals(WebPageFragment::class.java.name, screenOf(host + "sponsor/offerta.html"))

        val store = ContentResolverUtils.resolveIntentFromUrl(app, null, "market://details?id=it.calrenex.edicola")!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=it.calrenex.edicola", store.dataString)
        // A null component makes this an implicit intent, which the system resolves to whatever
        // handles market: addresses.
        assertNull(store.component)
    }
}
