/*
 * Checks the paper face opened with openCube(face = 3). It must show today's issue name and cover,
 * and request the cover at a size derived from the screen. Its buttons must send the reader to the
 * reader app when that app is installed, and otherwise to a store page, which differs on tablets.
 * Intents that leave the app are read from AppHost.outsideIntents after the started activities are
 * followed.
 */
package it.calrenex.rep.ui.fragment

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.widget.ImageView
import android.widget.TextView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** H1: the "In Edicola" face shows today's issue of the paper and opens the reader app or its store page. */
@RunWith(RepTestRunner::class)
class QuotidianoFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The server's requests before this test. */
    private val earlier = TestRepApplication.server.requests().size

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a screen size of its own, so its cover is not in the image cache of earlier tests
    fun todaysIssueShowsItsNameAndCoverAndTheButtonOpensTheStorePage() {
        val paper = InfoScreens.await<QuotidianoFragment>(InfoScreens.openCube(face = 3)).view!!
        val name = paper.findViewById<TextView>(R.id.date)
        // The issue name and the cover load after the view appears, so both are waited for before
        // they are read.
        assertTrue(AppHost.idleUntil { name.text.isNotEmpty() })
        assertEquals("Venerdì 3 maggio 2024", name.text.toString())
        assertTrue(AppHost.idleUntil { paper.findViewById<ImageView>(R.id.image).drawable != null })
        // The cover is requested at three quarters of the display width, with a height of 1.4
        // times that, truncated to Int. A width of 300 px asks for height 420.
        val width = Utils.getDisplaySize(paper.context).x * 3 / 4
        val cover = "GET /edicola/cover/20240503.png?width=$width&height=${(width * 1.4).toInt()}"
        // The URL doubles as the failure message. Only requests made since this instance was built
        // are searched.
        assertTrue(cover, TestRepApplication.server.requests().drop(earlier).contains(cover))

        paper.findViewById<TextView>(R.id.button).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=it.calrenex.edicola", startedIntent().dataString)
    }

    @Test
    fun withTheReaderAppInstalledTheCoverOpensIt() {
        val reader = ComponentName("it.calrenex.edicola", "it.calrenex.edicola.ReaderActivity")
        // The package gets an activity with a MAIN action and a LAUNCHER category, so the package
        // manager can resolve an entry point for it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = reader.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(reader)
        shadowOf(app.packageManager).addIntentFilterForActivity(reader,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val paper = InfoScreens.await<QuotidianoFragment>(InfoScreens.openCube(face = 3)).view!!

        paper.findViewById<ImageView>(R.id.image).performClick()
        assertEquals(reader, startedIntent().component)
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun onATabletTheButtonOpensTheTabletEditionsStorePage() {
        val paper = InfoScreens.await<QuotidianoFragment>(InfoScreens.openCube(face = 3)).view!!

        // With the xlarge qualifier, the same button must lead to the tablet edition's store page.
        paper.findViewById<TextView>(R.id.button).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=it.calrenex.edicola.tablet", startedIntent().dataString)
    }

    /** The last screen the app asked for (the reader app and the store are outside the app). */
    private fun startedIntent(): Intent {
        AppHost.followStartedActivities()
        // last() throws NoSuchElementException if no intent has left the app.
        return AppHost.outsideIntents.last()
    }
}
