/*
 * Checks the bottom tabs of the Rep face through Cube: their order, that a tab shows its screen
 * after the interstitial attempt, and that the mail tab hands off to the mail app. The last test
 * feeds a mail service straight to StoryboardResolverUtils without opening any screen, and reads
 * back the intent it started.
 */
package it.calrenex.rep.ui.fragment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.doubleclick.PublisherAdView
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.ui.fragment.MainFragment.Companion.Face
import it.calrenex.rep.utils.StoryboardResolverUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner

/** B3 the bottom tabs of a face, B11 the mail tab. */
@RunWith(RepTestRunner::class)
class FaceTabFragmentTest {

    @Test
    fun repFaceTabTriesTheInterstitialThenShowsItsScreen() {
        val face = Cube.face(Cube.open(Face.Rep))
        assertEquals(listOf("Rep", "Audio e video", "La mia home", "Argomenti", "Chi siamo", "Scrivici"),
            Cube.tabs(face).map { (it.tag as Service).name })
        // The first tab's screen is the one shown on open.
        assertTrue(face.detailFragment is RepFragment)

        val page = Cube.tap(face, "La mia home")

        assertTrue(page is PersonalPageFragment)
        // Index 2 is the third tab in the order asserted above.
        assertTrue(Cube.tabs(face)[2].isSelected)
        // The served ads SDK can't load an ad here: the interstitial stays hidden and the tab goes on
        val ads = face.requireView().findViewById<ViewGroup>(R.id.advContainer)
        // An ad view is added to the container even though no ad will load.
        assertTrue((0 until ads.childCount).any { ads.getChildAt(it) is PublisherAdView })
        // Moving the clock 5000 ms gives the ad attempt time to end before the checks that it
        // stayed hidden and that the screen came up.
        AppHost.advance(5000)
        assertNotEquals(View.VISIBLE, face.requireView().findViewById<View>(R.id.advView).visibility)
        assertTrue(AppHost.idleUntil { AppHost.visibleTexts(face.requireActivity()).contains("Scelti per te") })
    }

    @Test
    fun mailTabOpensTheMailAppAndKeepsTheScreenOnShow() {
        val face = Cube.face(Cube.open(Face.Rep))
        val shown = face.detailFragment

        Cube.tap(face, "Scrivici")

        // This is an identity check: the mail tab must not replace the screen on show.
        assertTrue(face.detailFragment === shown)
        val mail = Cube.newestScreen()!!
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:redazione@rep.calrenex.it", mail.dataString)
    }

    @Test
    fun mailAddressWrittenWithSlashesIsOpenedAsAPlainMailto() {
        val service = Cube.service("""{"name":"Scrivici","tag":2701,"type":"mail","storyboard":"Mail","subservices":[],"url":"mailto://lettere@rep.calrenex.it"}""")

        // The resolver returns no fragment for a mail service; instead it starts an intent, which
        // is read back below.
        assertNull(StoryboardResolverUtils.resolveFragmentForStoryboard(service, null))

        // The slashes after the scheme are dropped from the service url.
        assertEquals("mailto:lettere@rep.calrenex.it", Cube.newestScreen()!!.dataString)
    }
}
