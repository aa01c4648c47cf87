/*
 * Opens the main screen as a returning user and checks the cube of faces: its order when swiped,
 * the face saved as home, the face chooser and the privacy consent stored at start. openCube waits
 * until the pager has an adapter, then advances 400 ms. shownFace finds the face fragment by the
 * tag form that FragmentPagerAdapter uses, android:switcher:<pager id>:<position>.
 */
package it.calrenex.rep.ui.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.base.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The cube of faces of the served config, the face chooser, the consent asked at the start. */
@RunWith(RepTestRunner::class)
class MainFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun openCube(): Pair<DetailActivity, ViewPager> {
        PreferencesManager.saveOnBoarding(app, false)
        val main = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
        val pager = main.findViewById<ViewPager>(R.id.pager)
        // The wait matters because shownFace looks the face up by tag from pager.currentItem, and
        // that finds nothing before the pager has pages.
        assertTrue(AppHost.idleUntil { pager.adapter != null })
        AppHost.advance(400)
        return main to pager
    }

    private fun shownFace(main: DetailActivity, pager: ViewPager): BaseFragment =
        (main.fragment as MainFragment).childFragmentManager
            .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.currentItem) as BaseFragment

    @Test
    fun swipingTurnsTheCubeThroughItsFourFaces() {
        val (main, pager) = openCube()
        // There are five reads over four faces: each pass reads the face before swiping, so the
        // fifth read comes after four swipes and finds the first face again, showing that the cube
        // wraps around.
        val faces = (1..5).map {
            val face = shownFace(main, pager)
            pager.setCurrentItem(pager.currentItem + 1, true)
            AppHost.idle()
            face.service!!.name to face.javaClass.simpleName
        }
        assertEquals(listOf("Calrenex-it" to "FaceTabFragment", "Rep" to "FaceTabFragment", "RepTV" to "FaceTabFragment",
            "In Edicola" to "QuotidianoFragment", "Calrenex-it" to "FaceTabFragment"), faces)
    }

    @Test
    fun cubeOpensOnTheSavedHomeFace() {
        // Saving the face before openCube makes the cube open on it.
        PreferencesManager.saveFace(app, MainFragment.Companion.Face.Rep.ordinal)
        val (main, pager) = openCube()
        assertEquals("Rep", shownFace(main, pager).service!!.name)
    }

    @Test
    fun faceChooserTurnsTheCubeToTheChosenFace() {
        val (main, pager) = openCube()
        shownFace(main, pager).requireView().findViewById<View>(R.id.buttonRepMain).performClick()
        AppHost.idle()
        val chooser = main.supportFragmentManager.fragments.filterIsInstance<CubeFacesChooserFragment>().single()
        val list = chooser.requireView().findViewById<RecyclerView>(R.id.list)
        // Five items means a heading plus the four faces.
        assertTrue(AppHost.idleUntil { list.adapter!!.itemCount == 5 })
        assertEquals(listOf("Scegli la tua home", "Calrenex.it", "Rep", "RepTV", "In Edicola"), AppHost.visibleTexts(list))
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        rows.first { AppHost.visibleTexts(it).contains("RepTV") }.performClick()
        AppHost.idle()
        // The choice is saved as index 2, RepTV's place among the faces.
        assertEquals(2, PreferencesManager.getFace(app))
        assertTrue(AppHost.idleUntil { shownFace(main, pager).service!!.name == "RepTV" })
        // No visible chooser may remain once a face is chosen.
        assertNull(main.supportFragmentManager.fragments.firstOrNull { it is CubeFacesChooserFragment && it.isVisible })
    }

    @Test
    fun startAsksForPrivacyConsent() {
        val consent = app.getSharedPreferences("iubenda_cmp", 0)
        // The consent preferences start empty, so the true read below can only come from opening
        // the cube.
        assertTrue(consent.all.isEmpty())
        openCube()
        assertEquals(true, consent.getBoolean("consent", false))
    }
}
