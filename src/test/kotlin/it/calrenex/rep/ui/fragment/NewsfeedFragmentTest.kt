/*
 * Checks the newsfeed screen with each kind of source: the first face's home feed, a section fed
 * by fast search, a section read from an XML feed, and a feed that yields nothing. The private
 * helpers open a screen through Cube and wait until the adapter holds what the test needs. The
 * tests then read adapter items and bound rows and check the test server's request log.
 */
package it.calrenex.rep.ui.fragment

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.adv.model.AdvArticle
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.Article.CategoryLayout
import it.calrenex.rep.model.newsfeed.NewsFeed
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

/** B4 the Rit newsfeed: JSON, fast-search and raw feeds. */
@RunWith(RepTestRunner::class)
class NewsfeedFragmentTest {

    /**
     * A feed counts as loaded only with more than one item, so the date row alone is not enough,
     * and only once the refresh spinner has stopped.
     */
    private fun loaded(feed: NewsfeedFragment): List<Any> {
        assertTrue(AppHost.idleUntil { feed.adapter!!.items.size > 1 && !feed.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing })
        return feed.adapter!!.items
    }

    private fun home(): NewsfeedFragment {
        // The home feed counts as ready only when a banner item is in the list, because the first
        // test checks all three banner layouts.
        val feed = Cube.face(Cube.open(Face.Rit)).detailFragment as NewsfeedFragment
        assertTrue(AppHost.idleUntil { feed.adapter!!.items.any { it is AdvArticle } })
        return feed
    }

    /** Opens a section of the Sezioni tab, which shows it in a screen of its own. */
    private fun section(name: String): NewsfeedFragment {
        val list = Cube.tap(Cube.face(Cube.open(Face.Rit)), "Sezioni")!!.requireView().findViewById<RecyclerView>(R.id.list)
        // This wait is not asserted. If no row carries the name, first throws
        // NoSuchElementException instead.
        AppHost.idleUntil { list.adapter!!.itemCount > 0 }
        val position = (0 until list.adapter!!.itemCount).first {
            Cube.row(list, it).findViewById<TextView>(R.id.title).text.toString() == name
        }
        Cube.row(list, position).performClick()
        // Cube.follow takes the screen the row tap asked for, which holds its own
        // NewsfeedFragment.
        val screen = Cube.follow(NewsfeedFragment::class.java)
        return screen.fragment as NewsfeedFragment
    }

    @Test
    fun ritHomeShowsTheFeedWithItsUpdateTimeShareCountsBannersAndHoroscope() {
        val feed = home()
        // Every item, banners included, is cast to Article, so any other item type fails the test
        // with ClassCastException.
        val items = feed.adapter!!.items.map { it as Article }
        val list = feed.requireView().findViewById<RecyclerView>(R.id.list)

        assertEquals(CategoryLayout.date, items[0].layout)
        // The update time carries a +02:00 offset and is shown in the JVM's default zone, so the
        // expected text is built the same way. In a UTC zone, 09:00+02:00 reads "Aggiornato alle
        // 07:00".
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(NewsFeed.dateFormatter.parseDateTime("2024-05-03T09:00:00+02:00").toDate())
        assertEquals("Aggiornato alle $time", Cube.row(list, 0).findViewById<TextView>(R.id.title).text.toString())
        val cover = items.indexOfFirst { it.headline == "Incendio nel centro storico, evacuato un palazzo" }
        // The share count is filled after the row binds. This wait is not asserted; the equality
        // check below fails if the count never arrives.
        AppHost.idleUntil { Cube.row(list, cover).findViewById<TextView>(R.id.textShareCountArticle).text.isNotEmpty() }
        assertEquals("128", Cube.row(list, cover).findViewById<TextView>(R.id.textShareCountArticle).text.toString())
        // its picture comes from the content server through Glide
        assertTrue(AppHost.idleUntil { Cube.row(list, cover).findViewById<ImageView>(R.id.videoImage).drawable != null })
        assertTrue(TestRepApplication.server.requests().contains("GET /media/img/cronaca.png"))
        // Banners must come in the order head, rectangle, floor, and the horoscope card must close
        // the list.
        assertEquals(listOf(CategoryLayout.advHead, CategoryLayout.advRectangle, CategoryLayout.advFloor),
            items.filterIsInstance<AdvArticle>().map { it.layout })
        assertEquals(CategoryLayout.horoscope, items.last().layout)
    }

    @Test
    fun tappingARowOpensTheArticle() {
        val feed = home()
        val list = feed.requireView().findViewById<RecyclerView>(R.id.list)
        val cover = feed.adapter!!.items.indexOfFirst { (it as Article).headline == "Incendio nel centro storico, evacuato un palazzo" }

        Cube.row(list, cover).performClick()

        val article = Cube.newestScreen()
        assertEquals("ArticleFragment", Cube.fragmentOf(article))
    }

    @Test
    fun pullToRefreshLoadsTheFeedAgain() {
        val feed = home()
        val swipe = feed.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)
        val shown = feed.adapter!!.items

        // The gesture ends in the listener the fragment set
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        // Calling the fragment's own listener directly must turn the spinner on at once.
        assertTrue(swipe.isRefreshing)
        // The reload is detected when a new list object replaces the old one, compared by
        // identity, and the spinner turns off. An equal size shows the same feed came back.
        assertTrue(AppHost.idleUntil { feed.adapter!!.items !== shown && !swipe.isRefreshing })
        assertEquals(shown.size, feed.adapter!!.items.size)
    }

    @Test
    fun fastSearchSectionListsTheLatestVideos() {
        val feed = section("Video")
        val items = loaded(feed).map { it as Article }

        assertEquals(CategoryLayout.date, items[0].layout)
        // Cube.requests counts the requests that match this fast-search query, so at least one
        // must have been made.
        assertTrue(Cube.requests("/video.calrenex.it/fast_search2/search?domain=reptv&rows=10") > 0)
        assertTrue(items.any { it.headline == "Incendio in centro: le immagini" })
    }

    @Test
    fun rawSectionIsReadFromItsXmlFeed() {
        val feed = section("Ultim'ora")
        // Banners are filtered out and drop(1) skips the date row, so only the feed's headlines
        // remain, in feed order.
        val items = loaded(feed).map { it as Article }.filter { it !is AdvArticle }

        assertEquals(CategoryLayout.date, items[0].layout)
        assertEquals(listOf("Il coraggio delle scelte difficili", "Approvata la riforma elettorale",
            "Incendio nel centro storico, evacuato un palazzo", "Le immagini dell'incendio", "Il derby va alla squadra di casa",
            "Il derby in immagini", "Roma, riapre il mercato coperto dopo i lavori", "Milano, nuove piste ciclabili in periferia"),
            items.drop(1).map { it.headline })
    }

    @Test
    fun feedThatCannotBeLoadedLeavesAnEmptyListAndStopsTheSpinner() {
        // The service is built from inline JSON whose url points at a feed path on the test
        // server. The screen is launched directly with that service instead of through a face.
        val service = Cube.service("""{"name":"Esteri","tag":1299,"type":"newsfeed","storyboard":"RitNewsfeed","subservices":[],
            "url":"${Cube.base}/www.calrenex.it/esteri/feed.json"}""")
        val screen = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(NewsfeedFragment.getInstance(service), Cube.app))
        val feed = screen.fragment as NewsfeedFragment
        val swipe = feed.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)

        // The wait ends only once the feed has been requested and the spinner has stopped. An
        // adapter with no items then means not even a date row was added.
        assertTrue(AppHost.idleUntil { Cube.requests("/www.calrenex.it/esteri/feed.json") > 0 && !swipe.isRefreshing })
        assertEquals(0, feed.adapter!!.itemCount)
        assertFalse(swipe.isRefreshing)
    }
}
