/*
 * Walks the first-start flow screen by screen, following each started activity through AppHost and
 * clicking the buttons a user would. The first test tracks the onboarding flag: it is still set on
 * the last slide and cleared once a face is chosen, which opens the cube on that face. The second
 * checks that skipping clears the flag and that declining the choice stores face 0.
 */
package it.calrenex.rep.ui.activity

import android.view.View
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.fragment.profile.ProfiloWebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** A4: the first start shows the guide, its slides and the choice of the home face. */
@RunWith(RepTestRunner::class)
class OnBoardingTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstStartGuidesThroughTheSlidesToTheChosenHomeFace() {
        // Without saveOnBoarding(false), the main screen hands over to the guide and finishes
        // itself.
        val detail = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
        val guide = AppHost.followStartedActivities() as OnBoardingGuideActivity
        assertTrue(detail.isFinishing)
        assertTrue(AppHost.visibleTexts(guide).containsAll(listOf("Benvenuto in Rep", "Inizia", "Salta")))

        guide.findViewById<View>(R.id.buttonGo).performClick()
        val slides = AppHost.followStartedActivities() as OnBoardingActivity
        val pager = slides.findViewById<ViewPager>(R.id.pagerOnBoarding)
        assertEquals(4, pager.adapter!!.count)
        // Three taps go from slide 0 to slide 3, the last of four; a fourth tap leaves the slides
        // for the face choice.
        repeat(3) { slides.findViewById<View>(R.id.buttonRightOnBoarding).performClick() }
        assertEquals(3, pager.currentItem)
        assertTrue(PreferencesManager.getOnBoarding(app))
        slides.findViewById<View>(R.id.buttonRightOnBoarding).performClick()

        val choose = AppHost.followStartedActivities() as OnBoardingChooseActivity
        choose.findViewById<View>(R.id.buttonChooseRtv).performClick()
        // The clock is advanced 250 ms before the flag and face are read, and before the next
        // activity is followed.
        AppHost.advance(250)
        assertFalse(PreferencesManager.getOnBoarding(app))
        assertEquals(MainFragment.Companion.Face.RepTv.ordinal, PreferencesManager.getFace(app))
        // The cube opens on the chosen face, with the login page on top
        val main = AppHost.followStartedActivities() as DetailActivity
        // More activities may start while the main screen settles, so each pass follows them until
        // the login page's ProfiloWebFragment is attached.
        assertTrue(AppHost.idleUntil { AppHost.followStartedActivities(); main.supportFragmentManager.fragments.any { it is ProfiloWebFragment } })
        // The position is reduced modulo 4 before comparing with the RepTv ordinal, so the check
        // holds wherever in the pager's range the face sits.
        assertEquals(MainFragment.Companion.Face.RepTv.ordinal, main.findViewById<ViewPager>(R.id.pager).currentItem % 4)
    }

    @Test
    fun skippingTheGuideStillAsksForTheHomeFace() {
        val guide = AppHost.launch(OnBoardingGuideActivity::class.java)
        guide.findViewById<View>(R.id.buttonSkip).performClick()
        assertFalse(PreferencesManager.getOnBoarding(app))
        val choose = AppHost.followStartedActivities() as OnBoardingChooseActivity
        choose.findViewById<View>(R.id.buttonNotNow).performClick()
        AppHost.advance(250)
        // The -1 default tells an unset face apart from a stored 0: Not now stores 0 rather than
        // leaving the face unset.
        assertEquals(0, PreferencesManager.getFace(app, -1))
        assertTrue(AppHost.followStartedActivities() is DetailActivity)
    }
}
