/*
 * Drives the app from the RepTv face into a video's detail page and checks the Cast MediaInfo the
 * page builds from the served item, then checks that tapping the picture plays the same URL
 * inline. The single test runs in a fixed order: open the face, wait for the row, tap it, follow
 * the started DetailActivity, then poll until chromeCastMediaInfo is set. The IMA SDK is replaced
 * by ShadowImaSdkFactory through the Config annotation.
 */
package it.calrenex.rep.ui.fragment

import android.view.View
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.player.ShadowImaSdkFactory
import it.calrenex.rep.ui.activity.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView

/** Casting a RepTV video, up to where a Cast session would start: no Cast device is on this host. */
@RunWith(RepTestRunner::class)
@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])
class ArticleLoadResponseLambdaTest {

    @Test
    fun repTvVideoPageReadiesItsMediaForCastingAndPlaysInline() {
        val main = MediaHost.openApp(MainFragment.Companion.Face.RepTv.ordinal)
        AppHost.idleUntil { AppHost.visibleTexts(main).contains("Incendio in centro: le immagini") }
        MediaHost.tapRow(main, "Incendio in centro: le immagini")
        val page = AppHost.followStartedActivities() as DetailActivity
        AppHost.advance(600)
        // idleUntil returns a Boolean, so assertTrue fails the test with a clear assertion if the
        // media info never appears, before the !! below could throw.
        assertTrue(AppHost.idleUntil { page.chromeCastMediaInfo != null })

        val media = page.chromeCastMediaInfo!!
        assertEquals(MediaHost.served("/media/video/clip.wav"), media.contentId)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.streamType)
        // The Cast MediaInfo stream duration is in milliseconds, so 3000L expects a three-second
        // clip.
        assertEquals(3000L, media.streamDuration)
        assertEquals("Incendio in centro: le immagini", media.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals("Il video dell'intervento dei vigili del fuoco", media.metadata!!.getString(MediaMetadata.KEY_SUBTITLE))
        // single() also asserts that the metadata carries exactly one image.
        assertEquals(MediaHost.served("/media/img/video.png"), media.metadata!!.images.single().url.toString())
        // No Cast device answers here: the cast button stays hidden, no session manager, no mini controller
        assertEquals(View.GONE, page.findViewById<View>(R.id.mediaRouteButton).visibility)
        assertNull(page.chromeCastSessionManager)
        assertEquals(View.GONE, page.findViewById<View>(R.id.castMiniControllerContainer).visibility)

        MediaHost.view(page, R.id.picture).performClick()
        // This is a lambda rather than a value because mVideoView may still be null when the click
        // returns, so the shadow is looked up again on each poll.
        val video = { PlayerManager.getInstance().mVideoView?.let { shadowOf(it) } }
        assertTrue(AppHost.idleUntil { video()?.currentVideoState == ShadowVideoView.START })
        // The inline player must be given the same served URL as the Cast contentId.
        assertEquals(media.contentId, video()!!.videoPath)
    }
}
