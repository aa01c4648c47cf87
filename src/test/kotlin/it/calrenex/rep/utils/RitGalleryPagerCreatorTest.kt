/*
 * The test opens the app on the Rit face, waits for the feed, taps the gallery row and follows the
 * detail that starts. The "n di 4" counter and the enabled state of the previous and next buttons
 * show the position. Three next clicks from 1 reach 4, and one previous click goes back to 3. The
 * full-screen gallery must open on that same photo. Sharing sends out an ACTION_SEND carried in
 * EXTRA_INTENT, whose text holds the gallery's served address.
 */
package it.calrenex.rep.utils

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.player.ShadowImaSdkFactory
import it.calrenex.rep.ui.activity.GalleryActivity
import it.calrenex.rep.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The photo gallery of an article: paged inside the detail, then full screen, and shared. */
@RunWith(RepTestRunner::class)
@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])
class RitGalleryPagerCreatorTest {

    @Test
    fun galleryPagesWithinItsEndsOpensFullScreenOnThePhotoShownAndIsShared() {
        val main = MediaHost.openApp(MainFragment.Companion.Face.Rit.ordinal)
        // The update time is text from the served feed; it shows that the feed has loaded before a
        // row is tapped.
        AppHost.idleUntil { AppHost.visibleTexts(main).contains("Aggiornato alle 07:00") }
        MediaHost.tapRow(main, "Le immagini dell'incendio")
        val detail = AppHost.followStartedActivities()!!
        // Moves the clock so the detail can build its pager before the counter is polled.
        AppHost.advance(600)
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(detail).contains("1 di 4") })
        val prev = MediaHost.view(detail, R.id.buttonPrev)
        val next = MediaHost.view(detail, R.id.buttonNext)
        assertFalse(prev.isEnabled) // nothing before the first photo

        repeat(3) { next.performClick() }
        // Each page change is given 500 ms of clock before the counter is read.
        AppHost.advance(500)
        assertTrue(AppHost.visibleTexts(detail).contains("4 di 4"))
        assertFalse(next.isEnabled) // nor after the last
        prev.performClick()
        AppHost.advance(500)
        assertTrue(AppHost.visibleTexts(detail).contains("3 di 4"))

        MediaHost.view(detail, R.id.fullScreen).performClick()
        val gallery = AppHost.followStartedActivities() as GalleryActivity
        AppHost.idle()
        // currentItem is zero-based, so 2 is the third of four photos, the one shown in the
        // detail.
        assertEquals(2, MediaHost.shown<ViewPager>(gallery)!!.currentItem)
        assertTrue(AppHost.visibleTexts(gallery).contains("3 di 4"))
        MediaHost.view(gallery, R.id.close).performClick()
        assertTrue(gallery.isFinishing)

        MediaHost.view(detail, R.id.share).performClick()
        AppHost.followStartedActivities()
        // single() requires exactly one intent to have left the app; the send intent is wrapped
        // inside it under EXTRA_INTENT, as a chooser carries it.
        val share = AppHost.outsideIntents.single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // served turns the gallery's path into its address on the local server, which the shared
        // text must contain.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(MediaHost.served("/www.calrenex.it/cronaca/2024/05/02/foto/le_immagini_dell_incendio-1101/")))
    }
}
