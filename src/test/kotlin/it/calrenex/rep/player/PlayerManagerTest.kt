/*
 * Drives the player bar through MediaHost as a reader would. RepTV's live video and the Rep audio
 * playlist are started, then the bar's buttons are clicked and the results read back from
 * Robolectric's VideoView shadow, the bound StreamPlayerService and the content server's request
 * log. The class config swaps in ShadowImaSdkFactory, whose loader reports an empty VAST as an ad
 * error, so the preroll ends without an ad. Audio commands travel through startService, so tests
 * hand them to the service with deliverPlayerCommands before reading titles.
 */
package it.calrenex.rep.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.TestRepApplication
import it.calrenex.rep.service.audio.PlayerController
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView

/** The inline video player and the player bar it shares with audio, reached from the RepTV list. */
@RunWith(RepTestRunner::class)
@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])
class PlayerManagerTest {

    /**
     * A getter, not a stored value: openApp clears PlayerManager.playerManager, so the instance
     * must be fetched after the app is opened.
     */
    private val player get() = PlayerManager.getInstance()

    @Test
    fun repTvVideoPlaysInTheBarOnceThePrerollFindsNoAd() {
        val main = MediaHost.playRepTvLiveVideo()
        val video = shadowOf(player.mVideoView)
        // The log holds each request as a method-and-path string, in arrival order, which the
        // index comparison below relies on.
        val requests = TestRepApplication.server.requests()
        // The video's page is looked up first, then the video section's preroll, which has no ad
        val lookup = requests.indexOf("GET /video.calrenex.it/fast_search2/search?domain=reptv&id=150")
        // Matched by its path prefix and its last parameter only; the rest of the query isn't
        // checked.
        val preroll = requests.indexOfFirst { it.startsWith("GET /ads/preroll.xml?") && it.endsWith("cust_params=sezione%3Dvideo") }
        // If either index is -1 the range check fails, and the request log becomes the failure
        // message.
        assertTrue(requests.toString(), lookup in 0 until preroll)
        assertEquals(MediaHost.served("/media/video/clip.wav"), video.videoPath)
        // START shows the content was started, not merely given a path.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertEquals(MediaHost.LIVE_VIDEO, (MediaHost.view(main, R.id.textPlayerTitle) as android.widget.TextView).text.toString())

        MediaHost.view(main, R.id.buttonPlayerMegaPause).performClick()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        MediaHost.view(main, R.id.buttonPlayerMegaPlay).performClick()
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // A single video is no playlist: next and previous are off
        assertFalse(MediaHost.view(main, R.id.buttonPlayerNext).isEnabled)
        assertFalse(MediaHost.view(main, R.id.buttonPlayerPrev).isEnabled)

        MediaHost.view(main, R.id.buttonPlayerClose).performClick()
        // 400 ms of clock lets the close finish its delayed work before the mode and views are
        // read.
        AppHost.advance(400)
        assertEquals(PlayerManager.PlayerMode.STANDBY, player.playerMode)
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        // Closing empties the video container and collapses the bar to zero height.
        assertEquals(0, main.findViewById<ViewGroup>(R.id.containerVideoPlayer).childCount)
        assertEquals(0, main.findViewById<View>(R.id.containerPlayer).height)
    }

    @Test
    fun videoTitleTapOpensTheVideoPage() {
        val main = MediaHost.playRepTvLiveVideo()
        MediaHost.view(main, R.id.textPlayerTitle).performClick()
        val page = AppHost.followStartedActivities() as DetailActivity
        // 600 ms lets the new DetailActivity add its fragments; the wait below covers a slower
        // start.
        AppHost.advance(600)
        AppHost.idleUntil { page.supportFragmentManager.fragments.any { it is ArticleFragment } }
        // single() fails if the page holds no ArticleFragment or more than one.
        val article = page.supportFragmentManager.fragments.filterIsInstance<ArticleFragment>().single().article!!
        // The page is the video's address on the content server, carrying the same id 150 as the
        // lookup in the first test.
        assertEquals(MediaHost.served("/video.calrenex.it/live/conferenza_stampa/150/"), article.href)
    }

    @Test
    fun audioBarPlaysPausesSkipsSeeksResizesAndCloses() {
        // Starts as a subscriber with the first article playing; playerService binds again to
        // reach the same running service.
        val screen = MediaHost.playRepAudioArticles()
        val service = MediaHost.playerService()
        val title = { (MediaHost.view(screen, R.id.textPlayerTitle) as android.widget.TextView).text.toString() }
        assertEquals(PlayerManager.PlayerMode.AUDIO, player.playerMode)
        assertEquals("I libri della settimana", title())

        // isPlaying is read with no command delivery between, so pause and play must reach the
        // service directly.
        MediaHost.view(screen, R.id.buttonPlayerPause).performClick()
        assertFalse(service.isPlaying)
        MediaHost.view(screen, R.id.buttonPlayerPlay).performClick()
        assertTrue(service.isPlaying)

        // The title tap grows the bar, which then offers previous, next and the seek buttons
        MediaHost.view(screen, R.id.textPlayerTitle).performClick()
        AppHost.advance(400)
        MediaHost.view(screen, R.id.buttonPlayerNext).performClick()
        // Next sends exactly one startService command, whose action PlayerController.get builds
        // from the screen.
        assertEquals(listOf(PlayerController.get(screen, ".player.action.ACTION_NEXT")), MediaHost.deliverPlayerCommands())
        AppHost.idleUntil { service.isPlaying }
        assertEquals("Reportage dal confine", title())
        MediaHost.view(screen, R.id.buttonPlayerPrev).performClick()
        MediaHost.deliverPlayerCommands()
        AppHost.idleUntil { service.isPlaying }
        assertEquals("I libri della settimana", title())
        // Rewinding 10 s stops at the start
        AppHost.advance(1500)
        // A position of at least 1000 ms proves the rewind has something to undo, so 0 afterwards
        // is not just the untouched start.
        assertTrue(service.currentPosition >= 1000)
        MediaHost.view(screen, R.id.buttonPlayerSkipBackward).performClick()
        AppHost.idle()
        assertEquals(0, service.currentPosition)
        MediaHost.view(screen, R.id.buttonPlayerMinimize).performClick()
        AppHost.advance(400)
        // Minimizing hides the seek row that the title tap had brought up.
        assertFalse(screen.findViewById<View>(R.id.rowPlayerSeek).isShown)

        MediaHost.view(screen, R.id.buttonPlayerClose).performClick()
        // The close stops playback with no command delivered to the service.
        assertFalse(service.isPlaying)
        assertEquals(PlayerManager.PlayerMode.STANDBY, player.playerMode)
    }
}
