/*
 * Launches DetailActivity on MainFragment, presses back and checks the confirm dialog's text. The
 * negative button leaves the activity running. The positive one asks the process to exit with
 * status 0 and finishes the activity. exitAskedBy catches that exit through a temporary
 * SecurityManager whose checkExit throws Exit.
 */
package it.calrenex.rep.ui.activity

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.security.Permission

/** A7: back on the cube asks before leaving the app. */
@RunWith(RepTestRunner::class)
class DetailActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun backOnTheCubeAsksThenLeavesTheApp() {
        PreferencesManager.saveOnBoarding(app, false)
        val main = AppHost.launch(DetailActivity::class.java, DetailActivity.composeMainDetailsExtra(MainFragment.getInstance(), app))
        main.onBackPressed()
        val stay = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertEquals("Vuoi uscire dall'applicazione?", stay.findViewById<TextView>(android.R.id.message)!!.text.toString())
        stay.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        // The dialog is neither showing nor finishing the activity: the negative answer keeps the
        // user on the cube.
        assertFalse(stay.isShowing || main.isFinishing)

        main.onBackPressed()
        val leave = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        // The positive click and the idle after it run inside exitAskedBy so the exit they ask for
        // is caught; status 0 is expected.
        assertEquals(0, exitAskedBy { leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); AppHost.idle() })
        assertTrue(main.isFinishing)
    }

    /**
     * Extends SecurityException, the exception checkExit is declared to throw, and carries the
     * status that was asked for.
     */
    private class Exit(val status: Int) : SecurityException()

    /**
     * Runs [block] with the process exit it asks for turned into an [Exit] (the host can't let the app end the
     * test's JVM); returns the exit status asked for, or null.
     */
    @Suppress("DEPRECATION")
    private fun exitAskedBy(block: () -> Unit): Int? {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so installing this manager affects nothing but
            // exits.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        try {
            block()
        } catch (e: Throwable) {
            var cause: Throwable? = e
            // The Exit may reach here wrapped in other throwables, so the cause chain is walked; a
            // throwable with no Exit in it is rethrown.
            while (cause != null && cause !is Exit) cause = cause.cause
            return (cause as? Exit)?.status ?: throw e
        } finally {
            // The previous manager is restored even when block fails, so later tests run without
            // this one.
            System.setSecurityManager(previous)
        }
        /**
         * Reached only when block finished without asking to exit.
         */
        return null
    }
}
