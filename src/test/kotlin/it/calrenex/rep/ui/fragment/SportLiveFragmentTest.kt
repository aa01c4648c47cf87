/*
 * Tests the live-score ticker, shown as a livesport card in news feeds, and the SportLiveFragment
 * match page that a ticker tap opens, against the test server's XML feeds. tickerPages finds the
 * card and returns its laid-out pager pages. rows waits for a given number of list rows. openMatch
 * builds a match page straight from an id, so the polling tests start from a known match. Requests
 * are counted only past earlier, the log size read when JUnit creates the test instance, so
 * requests made before this test are ignored. updatesOf watches the adapter to tell whether a page
 * keeps refreshing after it is shown.
 */
package it.calrenex.rep.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import org.robolectric.RuntimeEnvironment

/** F1 the live-score ticker of the Rit feed and F2 the page of a match it opens. */
@RunWith(RepTestRunner::class)
class SportLiveFragmentTest {

    /** The server's requests before this test. */
    private val earlier = TestRepApplication.server.requests().size

    @Test
    fun theTickerInTheRitFeedShowsTheResultsAndATapOpensTheMatch() {
        // Pages are picked by home team rather than by position, so the checks do not rely on the
        // order of the pager's pages.
        val pages = tickerPages(InfoScreens.await(InfoScreens.openCube()))
        val derby = pages.first { text(it, R.id.risultato_home_team) == "Roma" }
        assertEquals(listOf("20240505 15:00", "Lazio", "2 - 1"), listOf(R.id.date, R.id.risultato_away_team, R.id.risultato_score).map { text(derby, it) })

        pages.first { text(it, R.id.risultato_home_team) == "Milan" }.performClick()
        val match = AppHost.followStartedActivities() as DetailActivity
        // Four rows: the match header, then three commentary entries listed from the latest minute
        // down (67', 40', 1').
        val rows = rows(InfoScreens.await(match), 4)
        assertEquals(listOf("Milan", "Juventus", "1 - 0", "In diretta", "In diretta con Luca Bianchi"),
            listOf(R.id.teamHome, R.id.teamAway, R.id.score, R.id.stato, R.id.commentAuthor).map { text(rows[0], it) })
        assertEquals(listOf("67'", "40'", "1'"), rows.drop(1).map { text(it, R.id.minute) })
        assertEquals(listOf("Sostituzione nel Milan: entra l'attaccante.", "Milan in vantaggio!", "Si comincia."),
            rows.drop(1).map { text(it, R.id.diretta).trim() })
        // Only the middle entry, the goal at 40', shows a video button.
        assertEquals(listOf(false, true, false), rows.drop(1).map { it.findViewById<View>(R.id.videoButton).visibility == View.VISIBLE })
    }

    @Test
    fun theChampionsTickerOfTheSportSectionReadsTheLiveEventsAndOpensTheirMatch() {
        val app = RuntimeEnvironment.getApplication()
        // The wait ends once PreferencesManager returns locations; the remote config is read only
        // after that.
        AppHost.idleUntil { PreferencesManager.getAvailableLocations(app) != null }
        val sport = PreferencesManager.getRemoteConfig(app).config.services!!.first { it.name == "Sport" }
        // The Sport section is launched as its own DetailActivity with the service taken from the
        // config, not through a face.
        val section = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(NewsfeedFragment.getInstance(sport), app))
        val inter = tickerPages(InfoScreens.await(section)).first { text(it, R.id.risultato_home_team) == "Inter" }
        assertEquals(listOf("07/05/2024 21:00", "Bayern", "1 - 1"), listOf(R.id.date, R.id.risultato_away_team, R.id.risultato_score).map { text(inter, it) })

        inter.performClick()
        // Three rows are awaited, the header and two commentary entries; only the header is
        // checked.
        val header = rows(InfoScreens.await(AppHost.followStartedActivities() as DetailActivity), 3)[0]
        assertEquals(listOf("Inter", "Bayern", "1 - 1"), listOf(R.id.teamHome, R.id.teamAway, R.id.score).map { text(header, it) })
    }

    @Test
    fun aLiveMatchIsAskedForAgainEveryMinute() {
        val page = openMatch("5002")
        rows(page, 4)
        // The observer is attached after the first rows appear, so the initial load is not counted
        // as an update.
        val updates = updatesOf(page)
        // Sixty-one seconds of app time pass the one-minute refresh of a live match; any onChanged
        // after that counts as a new fetch.
        AppHost.advance(61_000)
        assertTrue(AppHost.idleUntil { updates() > 0 })
    }

    @Test
    fun aPlayedMatchIsNotAskedForAgain() {
        val page = openMatch("5001")
        // Six rows: the header and five commentary entries of the finished match.
        val header = rows(page, 6)[0]
        assertEquals("Finita il 05/05/2024 alle 15:00", text(header, R.id.stato))
        assertEquals("Commento di Luca Bianchi", text(header, R.id.commentAuthor))
        val updates = updatesOf(page)
        // Three minutes covers three refresh periods, yet the played match must see no onChanged
        // and only its single partita request.
        AppHost.advance(180_000)
        AppHost.idle()
        assertEquals(0, updates())
        assertEquals(1, requests("/sport/partita.xml?id=5001"))
    }

    @Test
    fun aMatchNotYetStartedShowsItsKickoffAndNoCommentary() {
        val page = openMatch("5003")
        val rows = rows(page, 1)
        // Waiting for exactly one diretta request means the row count below is read after the
        // commentary fetch has run and added nothing.
        assertTrue(AppHost.advanceUntil { requests("/sport/diretta.xml?id=5003") == 1 })
        assertEquals(listOf("Inizio alle 20:45 del 05/05/2024", "0 - 0"), listOf(R.id.stato, R.id.score).map { text(rows[0], it) })
        assertEquals(1, page.adapter!!.itemCount)
    }

    @Test
    fun aMatchWithNoDetailShowsAnEmptyPage() {
        val page = openMatch("9999")
        val swipe = page.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The page is awaited until its one diretta request has been made and the spinner is off,
        // so the empty count is final.
        assertTrue(AppHost.advanceUntil { requests("/sport/diretta.xml?id=9999") == 1 && !swipe.isRefreshing })
        assertEquals(0, page.adapter!!.itemCount)
    }

    @Test
    fun aCommentaryVideoPlaysInThePlayer() {
        val page = openMatch("5002")
        val goal = rows(page, 4)[2]
        goal.findViewById<View>(R.id.videoButton).performClick()
        // Playback is checked through the URL and mode held by the PlayerManager singleton, not
        // through any view.
        assertTrue(AppHost.idleUntil { PlayerManager.getInstance().mVideoUrl?.endsWith("/media/video/clip-2.wav") == true })
        assertEquals(PlayerManager.PlayerMode.VIDEO, PlayerManager.getInstance().playerMode)
    }

    /** The pages of the live-score card in [feed], once its results are in. */
    private fun tickerPages(feed: NewsfeedFragment): List<View> {
        val list = feed.view!!.findViewById<RecyclerView>(R.id.list)
        // card is a lambda so each poll scans the adapter again; it returns the first position
        // whose view type equals the livesport ordinal, or null while no such row exists.
        val card = { (0 until (list.adapter?.itemCount ?: 0)).firstOrNull { list.adapter!!.getItemViewType(it) == Article.CategoryLayout.livesport.ordinal } }
        assertTrue(AppHost.idleUntil { card() != null })
        val ticker = InfoScreens.row(list, card()!!).findViewById<ViewPager>(R.id.ticker_dirette_pager)
        // A ViewPager keeps only the current page and its neighbours attached by default, so with
        // three results on the first page at least two children are laid out.
        assertTrue(AppHost.idleUntil { ticker.adapter!!.count == 3 && ticker.childCount >= 2 })
        // Only attached children are returned, so callers can find only the pages that have been
        // laid out.
        return (0 until ticker.childCount).map { ticker.getChildAt(it) }
    }

    /** The match page of [id] as a ticker tap opens it (the service's url and liveUrl filled with the match id). */
    private fun openMatch(id: String): SportLiveFragment {
        // The match URLs point at the embedded test server on its port, which is the server whose
        // log requests() counts.
        val host = "http://127.0.0.1:${TestRepApplication.server.port()}"
        val fragment = SportLiveFragment.getInstance("$host/sport/partita.xml?id=$id", "$host/sport/diretta.xml?id=$id")
        val activity = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(fragment, RuntimeEnvironment.getApplication()))
        return InfoScreens.await(activity)
    }

    /** The page's rows (header, then commentary) once there are [count] of them; the first fetch waits 300 ms. */
    private fun rows(page: SportLiveFragment, count: Int): List<View> {
        val list = page.view!!.findViewById<RecyclerView>(R.id.list)
        // The clock is advanced while waiting, because the first fetch is delayed.
        assertTrue(AppHost.advanceUntil { list.adapter!!.itemCount == count })
        return (0 until count).map { InfoScreens.row(list, it) }
    }

    /** Counts the times the page's list is filled again (with the match, then with its commentary). */
    private fun updatesOf(page: SportLiveFragment): () -> Int {
        var updates = 0
        // Only onChanged is overridden, so the count covers full data-set changes; range
        // notifications are not counted.
        page.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                updates++
            }
        })
        // The returned lambda reads the captured counter, so each call gives the count at that
        // moment.
        return { updates }
    }

    /**
     * Drops the requests logged before this test, then counts exact "GET path" entries, with the
     * query included in the match.
     */
    private fun requests(path: String) = TestRepApplication.server.requests().drop(earlier).count { it == "GET $path" }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
}
