/*
 * Opens a video page through ArticleScreen, waits until the share button has a click listener,
 * clicks it, and reads started activities until the chooser turns up. The wrapped ACTION_SEND must
 * be plain text: the host prefix plus the page path, a blank line and shared_message. The page
 * title must be in EXTRA_TITLE.
 */
package it.calrenex.rep.receiver

import android.content.Intent
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.ui.fragment.ArticleScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Sharing an address through ShareReceiver, here from the video screen's share button. */
@RunWith(RepTestRunner::class)
class ShareReceiverTest {

    @Test
    fun videoShareButtonOffersItsAddressAndTitle() {
        val video = ArticleScreen.open("video.calrenex.it/sport/derby_highlights/103/", "Derby, gli highlights")
        val share = video.findViewById<android.view.View>(R.id.buttonShareArticle)
        // The button gets its listener asynchronously, so the test waits for it before clicking.
        assertTrue(AppHost.idleUntil { share.hasOnClickListeners() })

        share.performClick()

        // Other activities may start before the chooser, so the started-activity queue is read
        // until a chooser appears. The sequence ends at the first null, and first() then throws if
        // no chooser was found.
        val chooser = generateSequence { shadowOf(ArticleScreen.app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals(ArticleScreen.HOST + "video.calrenex.it/sport/derby_highlights/103/\n\n" + video.getString(R.string.shared_message),
            send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Derby, gli highlights", send.getStringExtra(Intent.EXTRA_TITLE))
    }
}
