/*
 * Checks the personal page. personalPage waits until the per-section requests have run; the tests
 * then read the adapter's four sections, tap into the first carousel and check row heights. A
 * section left with no articles must collapse to a row of zero height.
 */
package it.calrenex.rep.ui.fragment

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.CWNewsFeed
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner

/** B9 "La mia home", the personal page. */
@RunWith(RepTestRunner::class)
class PersonalPageFragmentTest {

    /**
     * Each section is requested with its id appended to this prefix, for example section +
     * "sport".
     */
    private val section = "/rep.calrenex.it/personal/cw/section.json?rows=10&sectionId="

    private fun personalPage(): PersonalPageFragment {
        val page = Cube.tap(Cube.face(Cube.open(Face.Rep)), "La mia home") as PersonalPageFragment
        // The page counts as ready once sport has been requested and exactly three of the four
        // sections hold articles.
        assertTrue(AppHost.idleUntil {
            Cube.requests(section + "sport") > 0 && page.adapter!!.items.count { it.articleList.isNotEmpty() } == 3
        })
        return page
    }

    @Test
    fun emptySectionsAreFetchedOneByOneAndAnItemOpensItsArticle() {
        val page = personalPage()
        val sections: List<CWNewsFeed.Section> = page.adapter!!.items

        assertEquals(listOf("consigliati", "cultura", "politica", "sport"), sections.map { it.sectionId })
        assertTrue(Cube.requests(section + "cultura") > 0 && Cube.requests(section + "politica") > 0)
        assertEquals("I libri della settimana", sections[1].articleList[0].headline)

        val carousel = Cube.row(page.requireView().findViewById<RecyclerView>(R.id.list), 0).findViewById<ViewPager>(R.id.pager)
        carousel.getChildAt(0).performClick()

        assertEquals("ArticleFragment", Cube.fragmentOf(Cube.newestScreen()))
    }

    @Test
    fun sectionTheServerCannotGiveIsFoldedAway() {
        val page = personalPage()
        val list = page.requireView().findViewById<RecyclerView>(R.id.list)

        assertTrue(page.adapter!!.items[3].articleList.isEmpty())
        // Row 3, the empty section, must have height 0, while row 1, a filled section, keeps a
        // non-zero height.
        assertEquals(0, Cube.row(list, 3).layoutParams.height)
        assertTrue(Cube.row(list, 1).layoutParams.height != 0)
    }
}
