/*
 * Checks the Rep face's ways into the archive and its daily podcast. A day chosen in the date
 * picker, or tapped in the day strip, opens a new archive screen whose pubdate goes into a search
 * request. The podcast button opens an audio detail screen whose playlist request and link carry
 * today's date. Dates are formatted with Locale.ENGLISH, so digits and separators do not depend on
 * the default locale.
 */
package it.calrenex.rep.ui.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** B5 the Rep face, its calendar archive and the daily podcast. */
@RunWith(RepTestRunner::class)
class RepFragmentTest {

    private fun repFace(): RepFragment {
        val rep = Cube.face(Cube.open(Face.Rep)).detailFragment as RepFragment
        // The face counts as ready once its adapter holds any item.
        assertTrue(AppHost.idleUntil { rep.adapter!!.itemCount > 0 })
        return rep
    }

    /** Follows the archive screen the app asked for until its search has answered. */
    private fun archive(): RepFragment {
        val archive = Cube.follow(RepFragment::class.java).fragment as RepFragment
        // Neither wait here is asserted, so a day with no articles still returns once its search
        // has been sent. Each test checks the item count itself.
        AppHost.idleUntil { Cube.requests("/ws/search?pubdate=${archive.pubdate}&rows=100&skip=0") > 0 }
        AppHost.idleUntil(1000) { archive.adapter!!.itemCount > 0 }
        return archive
    }

    @Test
    fun dayChosenInThePickerOpensTheArchiveOfThatDay() {
        val view = repFace().requireView()

        view.findViewById<View>(R.id.textDateCalendar).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar months are zero-based constants, so Calendar.MAY with day 3 sets 2024-05-03,
        // the pubdate the archive must carry.
        picker.updateDate(2024, Calendar.MAY, 3)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The idle lets the picker's result be handled before the go button is pressed.
        AppHost.idle()
        view.findViewById<View>(R.id.buttonCalendarGo).performClick()

        val archive = archive()
        assertEquals("2024-05-03", archive.pubdate)
        // The archive for that day must list three items, show a title beginning with the day
        // number and hide the widget container.
        assertEquals(3, archive.adapter!!.itemCount)
        assertTrue(archive.requireView().findViewById<TextView>(R.id.pubdateTitle).text.startsWith("Archivio del 3 "))
        assertEquals(View.GONE, archive.requireView().findViewById<View>(R.id.rit_widgets_container).visibility)
    }

    @Test
    fun dayWithoutArticlesEndsTheArchiveLoading() {
        val view = repFace().requireView()
        // Computed in the default time zone before the tap, then formatted as yyyy-MM-dd to match
        // the pubdate the strip's first cell opens.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time

        // The strip's first day is yesterday
        view.findViewById<ViewPager>(R.id.pagerCalendar).getChildAt(0).findViewById<View>(R.id.dayCell).performClick()

        val archive = archive()
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(yesterday), archive.pubdate)
        assertEquals(0, archive.adapter!!.itemCount)
        // The spinner must also have stopped, showing that an empty answer ends the loading.
        assertFalse(archive.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing)
    }

    @Test
    fun dailyPodcastOpensTodaysPlaylistFromTheContentServer() {
        val view = repFace().requireView()
        // Captured before the tap. The playlist query uses it as yyyy-MM-dd, and the expected href
        // uses it as yyyy/MM/dd under Cube.base.
        val today = Date()

        view.findViewById<View>(R.id.dailyPodcast).performClick()

        val podcast = Cube.follow(AudioVideoDetailFragment::class.java)
        assertTrue(podcast.fragment is AudioVideoDetailFragment)
        val playlist = "/rep.calrenex.it/ws/search/audioarticoli?skip=0&rows=30&pubdate=" + SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(today)
        AppHost.advance(500)
        assertTrue(AppHost.idleUntil { Cube.requests(playlist) > 0 })
        // The opened article's href must be the audio path for today, with a trailing slash.
        assertEquals("${Cube.base}/audiovideo/audioarticoli/" + SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(today) + "/",
            (podcast.fragment as AudioVideoDetailFragment).article!!.href)
    }
}
