/*
 * Exercises RitSectionListFragment in two roles. On the Rit face's "Sezioni" tab it lists the
 * sections from the config. On the RepTV face's "Categorie" tab it lists categories fetched from
 * the fast-search endpoint. Tapping a row opens the matching screen, reached with Cube.follow: a
 * NewsfeedFragment for a section or a RepTvFragment for a category. A third test rewrites the
 * categories path in the config and expects the list to stay empty.
 */
package it.calrenex.rep.ui.fragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.adv.model.AdvArticle
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner

/** B8 the section list and the fast-search categories. */
@RunWith(RepTestRunner::class)
class RitSectionListFragmentTest {

    /**
     * Binds each position through Cube.row and reads its title, so the names come out in adapter
     * order.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { Cube.row(list, it).findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun sezioniTabListsTheSectionsAndOpensTheTappedOne() {
        val sections = Cube.tap(Cube.face(Cube.open(Face.Rit)), "Sezioni") as RitSectionListFragment
        val list = sections.requireView().findViewById<RecyclerView>(R.id.list)

        // The sections come from the config and are checked without waiting, unlike the fetched
        // categories below.
        assertEquals(listOf("Cronaca", "Politica", "Sport", "Video", "Ultim'ora"), names(list))

        // Position 1 is Politica in the order asserted above.
        Cube.row(list, 1).performClick()

        val politica = Cube.follow(NewsfeedFragment::class.java).fragment as NewsfeedFragment
        assertTrue(AppHost.idleUntil { politica.adapter!!.itemCount > 0 })
        // AdvArticle items are skipped, so the check reads the first story even when an advert
        // comes before it.
        assertEquals("Approvata la riforma elettorale", politica.adapter!!.items.first { it !is AdvArticle }.let { (it as Article).headline })
    }

    @Test
    fun categorieTabListsTheFastSearchCategoriesAndOpensTheVideosOfOne() {
        val categories = Cube.tap(Cube.face(Cube.open(Face.RepTv)), "Categorie") as RitSectionListFragment
        val list = categories.requireView().findViewById<RecyclerView>(R.id.list)
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 4 })

        assertEquals(listOf("Cronaca", "Sport", "Spettacoli", "L'inchiesta"), names(list))

        // Position 2 is Spettacoli, whose search request carries cat_id=303.
        Cube.row(list, 2).performClick()

        val spettacoli = Cube.follow(RepTvFragment::class.java).fragment as RepTvFragment
        assertTrue(AppHost.idleUntil { spettacoli.adapter!!.itemCount > 0 })
        assertTrue(Cube.requests("/video.calrenex.it/fast_search2/search?cat_id=303&domain=reptv") > 0)
    }

    @Test
    fun categoriesThatCannotBeLoadedLeaveTheConfigsList() {
        // Rewriting the categories path in the config text sends the categories request to a
        // different path; the test then expects no rows after that request.
        Cube.useConfig { it.replace("fast_search2/categories", "fast_search2/categorie") }

        val categories = Cube.tap(Cube.face(Cube.open(Face.RepTv)), "Categorie") as RitSectionListFragment

        assertTrue(AppHost.idleUntil { Cube.requests("/video.calrenex.it/fast_search2/categorie") > 0 })
        // The extra idle lets the response to that request be handled before the count is read.
        AppHost.idle()
        assertEquals(0, categories.requireView().findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }
}
