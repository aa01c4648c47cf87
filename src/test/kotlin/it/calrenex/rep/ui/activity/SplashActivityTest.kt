/*
 * Starts SplashActivity against the local test server and steps through its start-up. The order is
 * the update check, a location request, a storage request, then a timed hand-over to
 * DetailActivity on MainFragment. answerPermission waits for each permission dialog and answers
 * it, so the order of requests is checked one at a time. The update tests point the server at an
 * updates file offering a newer version, and the @After step sets it back to none.json so other
 * tests see no update.
 */
package it.calrenex.rep.ui.activity

import android.Manifest
import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.fragment.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** A1 and A2: the splash asks the update server, then the permissions, then opens the cube. */
@RunWith(RepTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = TestRepApplication.server

    @After
    fun noUpdate() = server.setUpdatesFile("none.json")

    @Test
    fun startAsksUpdatesLocationAndStorageThenOpensTheCube() {
        PreferencesManager.saveOnBoarding(app, false)
        // Requests made before this launch are skipped, so only the splash's own update query is
        // looked for.
        val asked = server.requests().size
        val splash = AppHost.launch(SplashActivity::class.java)

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(splash, true))
        assertTrue(server.requests().drop(asked).contains("GET /updates.json"))
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission(splash, true))
        // At 1900 ms after the storage answer the splash is still open. After 100 ms more, 2000 in
        // all, it hands over to the main screen.
        AppHost.advance(1900)
        assertFalse(splash.isFinishing)
        AppHost.advance(100)

        val main = AppHost.followStartedActivities() as DetailActivity
        assertTrue(splash.isFinishing)
        assertTrue(main.fragment is MainFragment)
        // Integer division by 10 gives 4 for any count from 40 to 49, so the exact page count is
        // not pinned.
        assertEquals(4, (main.findViewById<ViewPager>(R.id.pager).adapter!!.count) / 10)
    }

    @Test
    fun deniedPermissionsDoNotStopTheStart() {
        PreferencesManager.saveOnBoarding(app, false)
        val splash = AppHost.launch(SplashActivity::class.java)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(splash, false))
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission(splash, false))
        // 2000 ms is the hand-over delay the first test measures.
        AppHost.advance(2000)
        assertTrue(AppHost.followStartedActivities() is DetailActivity)
    }

    @Test
    fun updateIsOfferedOnceAndLeadsToTheStore() {
        server.setUpdatesFile("available.json")
        val splash = AppHost.launch(SplashActivity::class.java)
        assertTrue(AppHost.idleUntil { updateDialog() != null })
        val dialog = updateDialog()!!
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("È disponibile una nuova versione"))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        AppHost.followStartedActivities()
        // The store link opened by the positive button leaves the app, so it is read from
        // outsideIntents.
        assertEquals("market://details?id=it.elemedia.calrenex.it.android", AppHost.outsideIntents.last().dataString)
        // Accepting the update does not end the start: the location request still follows.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(splash, true))

        // Seen once: the next start within the update's interval goes straight on (location is granted now)
        val again = AppHost.launch(SplashActivity::class.java)
        // Storage is now the first request, and no update prompt is shown.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission(again, true))
        assertNull(updateDialog())
    }

    @Test
    fun updateLaterGoesOnWithTheStart() {
        PreferencesManager.saveOnBoarding(app, false)
        server.setUpdatesFile("available.json")
        val splash = AppHost.launch(SplashActivity::class.java)
        assertTrue(AppHost.idleUntil { updateDialog() != null })
        updateDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        // Grants each permission request in turn until none is pending, however many there are.
        while (AppHost.answerPermissionRequest(splash, true) != null) AppHost.idle()
        AppHost.advance(2000)
        assertTrue(AppHost.followStartedActivities() is DetailActivity)
        // Choosing later lets the start go on, and nothing outside the app is opened.
        assertTrue(AppHost.outsideIntents.isEmpty())
    }

    /** The update prompt on screen, if any (play services' own error dialogs aside). */
    private fun updateDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    /** Waits for [activity]'s next permission dialog and answers it; returns the permission asked. */
    private fun answerPermission(activity: Activity, grant: Boolean): String? {
        var asked: List<String>? = null
        // answerPermissionRequest returns the permissions of a pending request, or null when there
        // is none. Idling continues until one is answered, and single() expects one permission per
        // request.
        AppHost.idleUntil { AppHost.answerPermissionRequest(activity, grant)?.also { asked = it } != null }
        return asked?.single()
    }
}
