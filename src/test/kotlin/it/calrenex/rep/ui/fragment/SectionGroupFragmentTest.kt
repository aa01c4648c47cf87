/*
 * Tests the RepTV face's "Rubriche" tab, a SectionGroupFragment with a tab strip over a ViewPager
 * holding one page per configured section. Pages are looked up in the child fragment manager by
 * the tag FragmentPagerAdapter gives them. Selecting a tab must move the pager and start that
 * section's video search. A section whose storyboard is not RepTV gets a plain BaseFragment as its
 * page, which must still reach the resumed state.
 */
package it.calrenex.rep.ui.fragment

import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.StyledTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner

/** B7 the section-group tabs. */
@RunWith(RepTestRunner::class)
class SectionGroupFragmentTest {

    /**
     * FragmentPagerAdapter names the fragments it adds "android:switcher:<pager id>:<position>",
     * so a page can be found without the adapter; the result is null if that page has not been
     * created.
     */
    private fun page(group: SectionGroupFragment, position: Int) =
        group.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$position")

    /**
     * Waits for at least one loaded item, then maps every item to its headline; the cast fails the
     * test if any item is not an Article.
     */
    private fun headlines(page: RepTvFragment): List<String?> {
        assertTrue(AppHost.idleUntil { page.adapter!!.itemCount > 0 })
        return page.adapter!!.items.map { (it as Article).headline }
    }

    @Test
    fun rubricheTabShowsATabPerSectionAndTheChosenSectionsVideos() {
        val group = Cube.tap(Cube.face(Cube.open(Face.RepTv)), "Rubriche") as SectionGroupFragment
        val strip = group.requireView().findViewById<StyledTabLayout>(R.id.tabStrip)
        AppHost.idleUntil { strip.tabCount == 2 }

        assertEquals(listOf("Cronaca", "Sport"), (0 until strip.tabCount).map { strip.getTabAt(it)!!.text.toString() })
        assertTrue(headlines(page(group, 0) as RepTvFragment).contains("Incendio in centro: le immagini"))

        strip.getTabAt(1)!!.select()
        // Tab 1 is Sport, whose search carries cat_id=302.
        AppHost.idleUntil { Cube.requests("/video.calrenex.it/fast_search2/search?domain=reptv&cat_id=302") > 0 }

        assertEquals(1, group.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertTrue(Cube.requests("/video.calrenex.it/fast_search2/search?domain=reptv&cat_id=302") > 0)
        assertTrue(headlines(page(group, 1) as RepTvFragment).isNotEmpty())
    }

    @Test
    fun sectionWithNoScreenGetsAnEmptyPage() {
        // Changing Sport's storyboard to Cube in the config text keeps two tabs but gives the
        // second one no RepTV page.
        Cube.useConfig { it.replace("\"name\":\"Sport\",\"storyboard\":\"RepTV\"", "\"name\":\"Sport\",\"storyboard\":\"Cube\"") }
        val group = Cube.tap(Cube.face(Cube.open(Face.RepTv)), "Rubriche") as SectionGroupFragment
        val strip = group.requireView().findViewById<StyledTabLayout>(R.id.tabStrip)
        AppHost.idleUntil { strip.tabCount == 2 }

        strip.getTabAt(1)!!.select()
        // Three hundred milliseconds of app time let the pager create and resume the page for tab
        // 1.
        AppHost.advance(300)

        val empty = page(group, 1)!!
        assertEquals(BaseFragment::class.java, empty.javaClass)
        assertTrue(empty.isResumed)
    }
}
