package it.calrenex.rep.ui.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.utils.ContentResolverUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opening articles: the article screen fetches the content and composes it for each kind of item. */
@RunWith(RepTestRunner::class)
class ArticleFragmentTest {

    @Test
    fun feedRowOpensTheArticleWithItsText() {
        PreferencesManager.saveOnBoarding(ArticleScreen.app, false)
        PreferencesManager.saveFace(ArticleScreen.app, 0)
        ArticleScreen.appStarted()
        val main = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), ArticleScreen.app))
        AppHost.advance(1000)
        assertTrue(AppHost.idleUntil { ArticleScreen.shows(main, "Incendio nel centro storico") })

        ArticleScreen.click(main, "Incendio nel centro storico")
        val article = ArticleScreen.next("Un incendio è divampato all'alba")

        assertTrue(article.fragment is ArticleFragment)
        val texts = AppHost.visibleTexts(article)
        assertTrue(texts.containsAll(listOf("Incendio nel centro storico, evacuato un palazzo", "Nessun ferito, strada chiusa fino a sera", "Mario Verdi")))
        assertTrue(texts.any { it.contains("La strada resterà chiusa al traffico fino a sera.") })
        assertTrue(ArticleScreen.requested("GET /www.calrenex.it/cronaca/2024/05/02/news/incendio_nel_centro_storico-1001/content.json"))
    }

    @Test
    fun linkInAnEmbedOpensOutsideTheApp() {
        val article = ArticleScreen.open("www.calrenex.it/cronaca/2024/05/02/news/incendio_nel_centro_storico-1001/", "Un incendio è divampato all'alba")
        val embed = MediaHost.find(article.window.decorView) { it is WebView } as WebView

        shadowOf(embed).webViewClient.shouldOverrideUrlLoading(embed, "https://www.example.org/mappa")
        val opened = generateSequence { shadowOf(ArticleScreen.app).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.example.org/mappa", opened.dataString)
        assertEquals(View.VISIBLE, embed.visibility)
    }

    @Test
    fun repArticleIsComposedWithItsVotingBox() {
        val article = ArticleScreen.open("rep.calrenex.it/cultura/2024/05/03/news/i_libri_della_settimana-2004/", "I libri della settimana")

        val texts = AppHost.visibleTexts(article)
        assertTrue(texts.containsAll(listOf("Cinque titoli scelti dalla redazione", "Sara Moretti", "Vota questo articolo")))
        assertTrue(texts.any { it.startsWith("Un romanzo d'esordio") })
        assertEquals(View.GONE, article.findViewById<View>(R.id.paywall).visibility)
        assertTrue(ArticleScreen.requested("GET /rep.calrenex.it/ws/authorization?") { it.contains("i_libri_della_settimana-2004") })
    }

    @Test
    fun galleryOpensOnItsFirstPhoto() {
        val article = ArticleScreen.open("www.calrenex.it/cronaca/2024/05/02/foto/le_immagini_dell_incendio-1101/", "Le immagini dell'incendio")

        assertTrue(ArticleScreen.shows(article, "1 di 4"))
        assertTrue(ArticleScreen.shows(article, "Il lavoro dei vigili del fuoco nelle foto"))
    }

    @Test
    fun videoIsLoadedThroughFastSearchWithItsRelatedVideos() {
        val article = ArticleScreen.open("video.calrenex.it/sport/derby_highlights/103/", "Derby, gli highlights")

        assertTrue(ArticleScreen.shows(article, "I gol e le azioni più belle"))
        assertTrue(AppHost.idleUntil { ArticleScreen.shows(article, "Le interviste del dopo partita") })
        assertTrue(ArticleScreen.shows(article, "Video correlati"))
        assertTrue(ArticleScreen.requested("GET /video.calrenex.it/fast_search2/search?domain=reptv&id=103"))
        assertTrue(ArticleScreen.requested("GET /video.calrenex.it/fast_search2/related?cat_id=302"))
    }

    @Test
    fun missingContentOpensTheAddressInAWebPageAndClosesTheScreen() {
        val url = ArticleScreen.HOST + "www.calrenex.it/cronaca/2024/05/02/news/nessuna_notizia-9999/"
        val article = ArticleScreen.open(url.removePrefix(ArticleScreen.HOST), null)
        assertTrue(AppHost.idleUntil { article.isFinishing })

        val page = AppHost.followStartedActivities() as DetailActivity
        AppHost.idle()
        val fragment = page.fragment as WebPageFragment
        assertEquals(url, fragment.service?.feedUrl)
    }
}

/** How the tests reach and read the article screen, as a user would. */
internal object ArticleScreen {

    /** The content server of this test run. */
    val HOST get() = "http://127.0.0.1:${TestRepApplication.server.port()}/"

    val app get() = RuntimeEnvironment.getApplication()

    /** The server's requests before the test's own: other tests of the run may have made the same. */
    private var mark = 0

    /**
     * Waits for the start's gateway login, whose late answer would otherwise reload the open article; its reminder to
     * sign in, 2 s later, then finds no screen open.
     */
    fun appStarted() {
        assertTrue(AppHost.idleUntil { RepApplication.instance.loggedInUser != null })
        if (RepApplication.instance.currentActivity == null) AppHost.advance(2100)
        mark = TestRepApplication.server.requests().size
    }

    /** Opens [path] on the content server as the app does for a tap on a link to it; waits until [shown] shows. */
    fun open(path: String, shown: String?): DetailActivity {
        appStarted()
        val activity = AppHost.launch(DetailActivity::class.java, ContentResolverUtils.resolveIntentFromUrl(app, null, HOST + path))
        AppHost.advance(500)
        assertTrue(AppHost.idleUntil { shown == null || shows(activity, shown) })
        return activity
    }

    /** Starts the screen the app asked for and waits until [shown] shows on it. */
    fun next(shown: String): DetailActivity {
        val activity = AppHost.followStartedActivities() as DetailActivity
        AppHost.advance(500)
        assertTrue(AppHost.idleUntil { shows(activity, shown) })
        return activity
    }

    fun shows(activity: Activity, text: String) = AppHost.visibleTexts(activity).any { it.contains(text) }

    /** Taps the view that shows [text], as a finger does: the nearest view that handles the tap. */
    fun click(activity: Activity, text: String) {
        var view: View? = find(activity.window.decorView, text)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertTrue("nothing to tap at $text", view!!.performClick())
    }

    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.contains(text)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Whether the app sent, since [appStarted], a request that starts with [start] (and meets [also]). */
    fun requested(start: String, also: (String) -> Boolean = { true }) =
        TestRepApplication.server.requests().drop(mark).any { it.startsWith(start) && also(it) }
}
