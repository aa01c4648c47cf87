/*
 * Opens the Rep face's "Audio e video" tab and checks the hub built from the served feed.json:
 * which zones are listed, which render as sliders and which as rows, and which items open a detail
 * page. Started activities are read from the Robolectric shadow of the application, so each tap's
 * intent is consumed in turn.
 */
package it.calrenex.rep.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.player.ShadowImaSdkFactory
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The audio and video hub of the Rep face. */
@RunWith(RepTestRunner::class)
@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])
class AudioVideoListFragmentTest {

    @Test
    fun hubShowsAudioZonesAsRowsAndVideoZonesAsSlidersAndOpensAllButPlainAudio() {
        val main = MediaHost.openApp(MainFragment.Companion.Face.Rep.ordinal)
        MediaHost.selectTab(main, "Audio e video")
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(main).contains("Da ascoltare") })
        // This is an exact request-line match on the hub's feed.
        assertTrue(TestRepApplication.server.requests().contains("GET /rep.calrenex.it/audiovideo/feed.json"))
        val hub = MediaHost.listTexts(main, "Le serie")
        assertTrue(hub.containsAll(listOf("Gli articoli di Rep da ascoltare", "Il podcast della settimana", "Il notiziario del mattino",
            "Video", "La redazione al lavoro", "L'intervista", "Le serie", "L'inchiesta")))
        // Walks up from the title's TextView to the first ViewPager or RecyclerView ancestor: a
        // ViewPager means the item sits in a slider, a RecyclerView means a plain row. Reaching
        // the top without finding either fails with an exception.
        fun inSlider(title: String): Boolean {
            var view: View? = MediaHost.shown<TextView>(main) { it.text.toString() == title }
            while (view !is ViewPager && view !is RecyclerView) view = view!!.parent as View
            return view is ViewPager
        }
        // The podcast is expected in a row, and the single video and the series in sliders.
        assertEquals(listOf(false, true, true), listOf("Il podcast della settimana", "L'intervista", "L'inchiesta").map { inSlider(it) })

        // A plain audio item isn't opened from the hub
        MediaHost.tapRow(main, "Il notiziario del mattino")
        AppHost.idle()
        // peekNextStartedActivity leaves the queue untouched, and null means the tap started
        // nothing.
        assertNull(shadowOf(MediaHost.app).peekNextStartedActivity())
        // A podcast, a video and a series are
        for (title in listOf("Il podcast della settimana", "L'intervista", "L'inchiesta")) {
            MediaHost.tapRow(main, title)
            // nextStartedActivity removes the intent, so each loop pass sees only the one its own
            // tap started.
            val page = shadowOf(MediaHost.app).nextStartedActivity
            assertEquals(AudioVideoDetailFragment::class.java.name, page.getStringExtra(DetailActivity.FRAGMENT_CLASS))
        }
    }
}
