/*
 * Each test seeds the launch count in the rater's shared preferences, saves the onboarding setting
 * as false, opens the main screen inside DetailActivity, and then searches Robolectric's shown
 * dialogs for a RatingDialog. A stored count of 2 means that this start is the third. One test
 * picks the feedback option. It checks that the dialog closes, that the never-again flag is
 * stored, and that a mailto intent leaves the app. The other test stores the flag first and checks
 * that no dialog appears and that the count stays at 2.
 */
package it.calrenex.rep.utils

import android.widget.FrameLayout
import android.widget.ListView
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.widget.RatingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** A5: the rate-the-app prompt on the third start of the main screen. */
@RunWith(RepTestRunner::class)
class AppRaterTest {

    private val app = RuntimeEnvironment.getApplication()
    private val rater = app.getSharedPreferences(AppRater.APPRATER_KEY, 0)

    private fun startMain(launchesBefore: Long) {
        // commit() writes synchronously, unlike apply(), so the count is stored before the
        // activity starts and reads it.
        rater.edit().putLong(AppRater.LAUNCHCOUNT_KEY, launchesBefore).commit()
        PreferencesManager.saveOnBoarding(app, false)
        AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
        AppHost.idle()
    }

    /**
     * This gives null when no RatingDialog has been shown, which the second test relies on; if
     * several were shown, the last one counts.
     */
    private fun ratingDialog() = ShadowDialog.getShownDialogs().filterIsInstance<RatingDialog>().lastOrNull()

    @Test
    fun thirdStartAsksForARatingAndFeedbackMailsTheEditors() {
        startMain(2)
        val dialog = ratingDialog()!!
        assertTrue(dialog.isShowing)
        val options = dialog.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(listOf("Valuta ora l'app", "Invia un suggerimento", "Più tardi"),
            (0 until options.adapter.count).map { options.adapter.getItem(it).toString() })
        // Position 1 is the second entry, "Invia un suggerimento", in the list checked just above.
        options.performItemClick(null, 1, 1)
        AppHost.idle()
        assertFalse(dialog.isShowing)
        assertTrue(rater.getBoolean(AppRater.DONTSHOWAGAIN_KEY, false))
        AppHost.followStartedActivities()
        assertEquals("mailto:app@calrenex.it", AppHost.outsideIntents.last().dataString)
    }

    @Test
    fun answeredPromptNeverComesBackAndStopsCounting() {
        rater.edit().putBoolean(AppRater.DONTSHOWAGAIN_KEY, true).commit()
        startMain(2)
        assertNull(ratingDialog())
        // The count is still 2, so a start with the flag set does not add a launch.
        assertEquals(2L, AppRater.getLaunchesCount(app))
    }
}
