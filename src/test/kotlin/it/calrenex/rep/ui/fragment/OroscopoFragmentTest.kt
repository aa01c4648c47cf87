/*
 * Checks the horoscope list tab and the horoscope card at the end of the feed. Both must show the
 * twelve signs in the order of signs. A tap on a sign opens a DetailActivity whose
 * OroscopoDetailFragment shows that sign's name, summary and attribute rows. Each test waits for
 * its list or grid to fill before touching rows, then follows the started activity to read the
 * detail screen.
 */
package it.calrenex.rep.ui.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** G1 the horoscope tab and a sign's page, G2 the horoscope card at the end of the Rit feed. */
@RunWith(RepTestRunner::class)
class OroscopoFragmentTest {

    /**
     * The expected sign order. Index 4 is Leone and index 6 is Bilancia, the two signs the tests
     * tap.
     */
    private val signs = listOf("Ariete", "Toro", "Gemelli", "Cancro", "Leone", "Vergine", "Bilancia", "Scorpione",
        "Sagittario", "Capricorno", "Acquario", "Pesci")

    @Test
    fun theHoroscopeTabListsTheTwelveSignsAndATapOpensTheSignsPage() {
        val activity = InfoScreens.openCube()
        InfoScreens.await<NewsfeedFragment>(activity)
        InfoScreens.tapTab(activity, Service.HOROSCOPE)
        val list = InfoScreens.await<OroscopoFragment>(activity).view!!.findViewById<RecyclerView>(R.id.list)
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 12 })
        assertEquals(signs, (0 until 12).map { text(InfoScreens.row(list, it), R.id.nomeSegnoZodiacale) })
        val leone = InfoScreens.row(list, 4)
        // The sign's image loads after the row is bound, so the row is tapped only once the image
        // is there.
        assertTrue(AppHost.idleUntil { leone.findViewById<ImageView>(R.id.imgSegnoZodiacale).drawable != null })

        leone.performClick()
        val sign = InfoScreens.await<OroscopoDetailFragment>(AppHost.followStartedActivities() as DetailActivity).view!!
        assertEquals("Leone", text(sign, R.id.title))
        assertTrue(text(sign, R.id.summary).startsWith("Giornata favorevole per i progetti di lavoro"))
        // Each attribute row is read as its label and value joined by one space, so "Elemento" and
        // "Fuoco" give "Elemento Fuoco".
        assertEquals(listOf("Periodo 23 luglio - 22 agosto", "Elemento Fuoco", "Qualità Fisso", "Pianeta Sole", "Colore Oro", "Pietra Rubino"),
            listOf(R.id.periodo, R.id.elemento, R.id.qualita, R.id.pianeta, R.id.colore, R.id.pietra)
                .map { sign.findViewById<View>(it).let { row -> text(row, R.id.label) + " " + text(row, R.id.value) } })
    }

    @Test
    fun theHoroscopeCardInTheRitFeedShowsTheSignsAndATapOpensOne() {
        val activity = InfoScreens.openCube()
        val list = InfoScreens.await<NewsfeedFragment>(activity).view!!.findViewById<RecyclerView>(R.id.list)
        // A lambda, so the search for the row whose view type equals the horoscope layout's
        // ordinal runs again on each call. Before the adapter exists, the item count is taken as
        // zero and the result is null.
        val card = { (0 until (list.adapter?.itemCount ?: 0)).firstOrNull { list.adapter!!.getItemViewType(it) == Article.CategoryLayout.horoscope.ordinal } }
        assertTrue(AppHost.idleUntil { card() != null })
        val row = InfoScreens.row(list, card()!!)
        val grid = row.findViewById<ViewGroup>(R.id.horoscopeContainer)
        // The card fills its grid after binding, so the test waits for all twelve cells.
        assertTrue(AppHost.idleUntil { grid.childCount == 12 })
        assertEquals("OROSCOPO", text(row, R.id.horoscopeTagValue))
        val cells = (0 until 12).map { grid.getChildAt(it) }
        assertEquals(signs, cells.map { text(it, R.id.horoscopeTitle) })

        cells[6].performClick()
        val sign = InfoScreens.await<OroscopoDetailFragment>(AppHost.followStartedActivities() as DetailActivity).view!!
        assertEquals("Bilancia", text(sign, R.id.title))
        assertEquals("Aria", text(sign.findViewById(R.id.elemento), R.id.value))
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
}
