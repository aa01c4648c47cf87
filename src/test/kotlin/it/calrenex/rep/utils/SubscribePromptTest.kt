/*
 * The test waits for a loggedInUser, resolves the audio-articles address through
 * ContentResolverUtils and launches that intent. It then polls the audio list until it has rows,
 * moving the clock 20 ms on each check. Clicking the first row must show an AlertDialog with the
 * subscribe message. Its positive button starts a new DetailActivity whose profile page loads the
 * gateway's paywall address.
 */
package it.calrenex.rep.utils

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.WebViewHost
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The subscribe prompt for audio and video: a user without a subscription who plays an audio article of the
 * daily playlist is asked to subscribe, and "Entra" opens the paywall page.
 */
@RunWith(RepTestRunner::class)
class SubscribePromptTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun playingAnAudioArticleAsksANonSubscriberToSubscribe() {
        PreferencesManager.saveOnBoarding(app, false)
        // The user object must exist before playing, since the prompt depends on the user having
        // no subscription.
        assertTrue(AppHost.idleUntil { RepApplication.instance.loggedInUser != null })
        val url = WebViewHost.HOST + "rep.calrenex.it/audiovideo/audioarticoli/"
        val screen = AppHost.launch(DetailActivity::class.java, ContentResolverUtils.resolveIntentFromUrl(app, null, url))
        AppHost.advance(500)
        val list = screen.findViewById<RecyclerView>(R.id.audioList)
        // Advancing inside the condition moves the clock on each poll, so timed loading can go on
        // while the test waits.
        assertTrue(AppHost.idleUntil { AppHost.advance(20); list.childCount > 0 })

        list.getChildAt(0).performClick()
        fun prompt() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }
        assertTrue(AppHost.idleUntil { prompt() != null })
        val dialog = prompt()!!
        // The shown text is compared with the app's own string resource rather than with a
        // literal.
        assertEquals(app.getString(R.string.subscribe_request_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The test waits until the app has asked to start an activity; following it any earlier
        // would find nothing.
        assertTrue(AppHost.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val paywall = AppHost.followStartedActivities() as DetailActivity
        AppHost.advance(100)
        assertTrue(WebViewHost.ofProfilePage(paywall)!!.url.startsWith(WebViewHost.HOST + "gw/wi/dev.paywall?"))
    }
}
