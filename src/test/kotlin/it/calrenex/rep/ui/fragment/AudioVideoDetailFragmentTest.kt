/*
 * Exercises the audio and video detail pages against the test server: a dated audio playlist, a
 * video series switched between seasons and tabs, a single video that needs a subscription, and a
 * video id the server lacks. Each test reaches its page by opening the main screen, tapping a row
 * and following the started activity, mostly through the page and fromHub helpers, which wait
 * until a given text is visible. Server traffic is checked through requested, which needs an exact
 * request line, so the query parameters and their order must match what the app sends.
 */
package it.calrenex.rep.ui.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.MenuItem
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.player.ShadowImaSdkFactory
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** The audio and video pages: an audio playlist by date, a video series by season, a single video. */
@RunWith(RepTestRunner::class)
@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])
class AudioVideoDetailFragmentTest {

    /**
     * This matches the whole recorded line, method included, so a reordered or extra query
     * parameter makes it false.
     */
    private fun requested(request: String) = TestRepApplication.server.requests().contains(request)

    /** Follows the page the reader's tap opened; returns it once [shown] is on screen. */
    private fun page(shown: String): Activity {
        // The !! fails the test at once when the tap started no activity.
        val page = AppHost.followStartedActivities()!!
        AppHost.advance(600)
        // The expected text doubles as the assertion message, so a failure names the text that
        // never showed.
        assertTrue(shown, AppHost.idleUntil { AppHost.visibleTexts(page).contains(shown) })
        return page
    }

    /** Opens the Rep face's audio and video tab and taps [title]; returns its page once [shown] is on screen. */
    private fun fromHub(title: String, shown: String): Activity {
        val main = MediaHost.openApp(MainFragment.Companion.Face.Rep.ordinal)
        MediaHost.selectTab(main, "Audio e video")
        // The result is not asserted here; the wait only gives the hub time to load its zones
        // before the tap.
        AppHost.idleUntil { AppHost.visibleTexts(main).contains("Da ascoltare") }
        MediaHost.tapRow(main, title)
        return page(shown)
    }

    @Test
    fun dailyPlaylistIsEmptyTodayAndListsTheArticlesOfThePickedDay() {
        val main = MediaHost.openApp(MainFragment.Companion.Face.Rep.ordinal)
        AppHost.idleUntil { AppHost.visibleTexts(main).contains("Ascolta il podcast del giorno") }
        MediaHost.tap(main, "Ascolta il podcast del giorno")
        val playlist = page("Gli articoli di Rep da ascoltare")
        // This uses the default locale and time zone, in the same yyyy-MM-dd form as the pubdate
        // parameter; the served playlist for today is empty, so the empty view shows and the play
        // button does not.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        assertTrue(requested("GET /rep.calrenex.it/ws/search/audioarticoli?skip=0&rows=30&pubdate=$today"))
        assertTrue(MediaHost.view(playlist, R.id.emptyData).isShown)
        assertFalse(playlist.findViewById<View>(R.id.play_btn).isShown)

        MediaHost.view(playlist, R.id.playlistDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so 4 selects the fifth month, which appears as 05 in
        // the pubdate of the request below.
        picker.updateDate(2024, 4, 2)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(playlist).contains("L'inchiesta: dove finisce l'acqua delle nostre città") })
        assertTrue(requested("GET /rep.calrenex.it/ws/search/audioarticoli?skip=0&rows=30&pubdate=2024-05-02"))
        assertTrue(MediaHost.view(playlist, R.id.play_btn).isShown)
        assertFalse(AppHost.visibleTexts(playlist).contains("Reportage dal confine")) // of 3 May
    }

    @Test
    fun videoSeriesShowsItsSeasonsEpisodesAndExtrasAndOpensAnEpisode() {
        val series = fromHub("L'inchiesta", "L'inchiesta, episodio 1: l'acqua")
        // Opening the series fetches the covers of its first season with season_id=1.
        assertTrue(requested("GET /video.calrenex.it/fast_search2/search?asset_type=cover&cat_id=601&season_id=1&domain=reptv"))
        val texts = AppHost.visibleTexts(series)
        assertTrue(texts.containsAll(listOf("Stagioni", "2", "Stagione 1", "L'inchiesta, episodio 2: i rifiuti")))

        MediaHost.tap(series, "Extra")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(series).contains("Dietro le quinte dell'inchiesta") })

        MediaHost.view(series, R.id.seasonSelector).performClick()
        // The season selector opens a popup, and its list is found inside the popup's content
        // view. Its items are MenuItems, so the row is picked by title rather than by a fixed
        // index.
        val seasons = MediaHost.find(shadowOf(MediaHost.app).latestPopupWindow.contentView) { it is ListView } as ListView
        seasons.performItemClick(null, (0 until seasons.count).single { (seasons.adapter.getItem(it) as MenuItem).title == "Stagione 2" }, 0)
        // Episodes is tapped again because the Extra tab was the one showing before the season
        // changed.
        MediaHost.tap(series, "Episodi")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(series).contains("L'inchiesta, stagione 2: il traffico") })
        assertTrue(AppHost.visibleTexts(series).contains("Stagione 2"))
        // The first season's episode must be gone, which shows the list was replaced and not
        // appended to.
        assertFalse(AppHost.visibleTexts(series).contains("L'inchiesta, episodio 1: l'acqua"))

        MediaHost.tapRow(series, "L'inchiesta, stagione 2: il traffico")
        page("Le città e le auto")
        // Opening an episode fetches it by its id from the video search.
        assertTrue(requested("GET /video.calrenex.it/fast_search2/search?domain=reptv&id=7003"))
    }

    @Test
    fun singleVideoAsksANonSubscriberToSubscribeAndASeriesWithNoCoverGoesBackToIt() {
        val main = MediaHost.openApp(MainFragment.Companion.Face.Rep.ordinal)
        MediaHost.selectTab(main, "Audio e video")
        AppHost.idleUntil { AppHost.visibleTexts(main).contains("Da ascoltare") }
        MediaHost.tapRow(main, "La redazione al lavoro")
        val screen = MediaHost.followIntoTop() as DetailActivity
        AppHost.advance(600)
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(screen).contains("Un giorno nella redazione di Rep") })
        // The last fragment is kept as the video page so it can be compared after the series page
        // steps back.
        val videoPage = screen.supportFragmentManager.fragments.last()

        MediaHost.view(screen, R.id.videoContainer).performClick()
        // For a non-subscriber, tapping the video shows the subscribe prompt instead of starting
        // the player.
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.subscribe_request_message), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        assertFalse(prompt.isShowing)
        // After the negative answer, the player must still be in STANDBY.
        assertEquals(PlayerManager.PlayerMode.STANDBY, PlayerManager.getInstance().playerMode)

        // "Redazione" has no series page on the server: the series page steps back to the video
        MediaHost.tap(screen, "Vai alla serie")
        MediaHost.followIntoTop()
        AppHost.advance(600)
        // The series request is built from the video's category, cat_id=7100 on the rep domain.
        assertTrue(AppHost.idleUntil { requested("GET /video.calrenex.it/fast_search2/search?asset_type=cover&cat_id=7100&season_id=1&domain=rep") })
        // stackCount returning to 1, with the video page last again, shows that the series page
        // removed itself from the same activity instead of finishing it.
        assertTrue(AppHost.idleUntil { screen.stackCount == 1 })
        assertEquals(videoPage, screen.supportFragmentManager.fragments.last())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun singleVideoTheServerDoesNotHaveOpensAnEmptyPage() {
        // This opens straight from a URL whose episode id, 7999, the server doesn't have; the page
        // must request it and then stay open rather than finish.
        val screen = ArticleScreen.open("rep.calrenex.it/audiovideo/redazione-7100/episodio-7999/", null)
        assertTrue(AppHost.idleUntil { requested("GET /video.calrenex.it/fast_search2/search?domain=rep&id=7999") })
        AppHost.advance(600)
        assertFalse(screen.isFinishing)
    }
}
