/*
 * Tests the full-screen video screen in both directions. A live video in the player bar is moved
 * to a position and its full-screen button is clicked; the for-result intent that follows is
 * launched as VideoPlayerActivity. The finished activity's result is then handed back to the main
 * activity through receiveResult. goFullScreenAt and handBack share the main activity and the
 * started intent through lateinit fields, so handBack works only after goFullScreenAt. Two further
 * tests build the activity directly: one checks that no position poll outlives a destroy, the
 * other that a bare intent still shows a player.
 */
package it.calrenex.rep.ui.activity

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import it.calrenex.rep.AppHost
import it.calrenex.rep.R
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.adv.googlePrerolls.GoogleAdVideoPlayer
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.player.ShadowImaSdkFactory
import it.calrenex.rep.tracking.NielsenUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVideoView

/** Full-screen video: from the player's full-screen button and back to the bar's player. */
@RunWith(RepTestRunner::class)
@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])
class VideoPlayerActivityTest {

    /**
     * Set by goFullScreenAt and read by handBack; if handBack is called first, Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: Activity
    private lateinit var started: ShadowActivity.IntentForResult

    /** Plays RepTV's live video in the bar up to [position] ms and goes full screen; returns the full-screen video. */
    private fun goFullScreenAt(position: Int): GoogleAdVideoPlayer {
        main = MediaHost.playRepTvLiveVideo()
        val barVideo = PlayerManager.getInstance().mVideoView!!
        // Gives the clip a length of 3000 ms, so that seeks to 1200 or 2500 fall inside it.
        shadowOf(barVideo).setDuration(3000)
        barVideo.seekTo(position)
        AppHost.advance(600) // the player reads the position every 500 ms
        MediaHost.view(main, R.id.fullScreen).performClick()
        started = shadowOf(main).nextStartedActivityForResult
        // The request code ties the later receiveResult back to the player manager's full-screen
        // request.
        assertEquals(PlayerManager.FULLSCREEN, started.requestCode)
        val full = AppHost.launch(VideoPlayerActivity::class.java, started.intent)
        return MediaHost.shown<GoogleAdVideoPlayer>(full)!!
    }

    private fun handBack(full: Activity) {
        assertTrue(full.isFinishing)
        // Delivers the full-screen activity's result code and intent to the main activity as if it
        // were returning, then idles so the bar's player can act on them.
        shadowOf(main).receiveResult(started.intent, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        AppHost.idle()
    }

    @Test
    fun fullScreenVideoGoesOnFromTheBarAndHandsItsPositionBack() {
        val video = goFullScreenAt(1200)
        // No preroll is asked for in full screen: the content starts at once, where the bar left it
        assertEquals(MediaHost.served("/media/video/clip.wav"), shadowOf(video).videoPath)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertEquals(1200, video.currentPosition)

        // Moves 800 ms past where the bar left off, then waits longer than one 500 ms poll, so the
        // new position is read before leaving.
        video.seekTo(2000)
        AppHost.advance(600)
        val full = video.context as Activity
        full.onBackPressed()
        handBack(full)
        val barVideo = PlayerManager.getInstance().mVideoView!!
        assertEquals(2000, barVideo.currentPosition)
        assertEquals(ShadowVideoView.START, shadowOf(barVideo).currentVideoState)
    }

    @Test
    fun videoEndingInFullScreenClosesTheBar() {
        val video = goFullScreenAt(2500)
        // Simulates the clip ending at 2500 of its 3000 ms by calling the completion listener
        // directly.
        shadowOf(video).onCompletionListener.onCompletion(MediaPlayer())
        handBack(video.context as Activity)
        // Gives the bar time to collapse; a containerPlayer height of 0 is taken as the bar being
        // closed.
        AppHost.advance(400)
        assertEquals(VideoPlayerActivity.FINISHED, shadowOf(video.context as Activity).resultCode)
        assertEquals(0, main.findViewById<android.view.View>(R.id.containerPlayer).height)
    }

    @Test
    fun closingBeforeTheClipLengthIsKnownLeavesNoPositionPollRunning() {
        val detail = NielsenUtils.VideoItem().setLength(1234000)
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.VIDEO_URL, MediaHost.served("/media/video/clip.wav"))
            .putExtra(VideoPlayerActivity.VIDEO_DETAIL, detail)
            .putExtra(VideoPlayerActivity.HAS_ADV, false)
        // The activity is created and destroyed with no resume in between, so it is torn down
        // before the length lookup answers; the late answer is the case this test covers.
        val full = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).create().destroy().get()
        // Reads private fields by reflection, so renaming videoDetail, videoPositionCheckHandler
        // or videoPositionCheck in the activity breaks this test.
        fun field(name: String) = VideoPlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(full)
        val sent = field("videoDetail") as NielsenUtils.VideoItem
        assertTrue(AppHost.idleUntil { sent.metadata?.length != "1234" }) // the length lookup has answered
        // Waits two poll periods after the answer, so a poll rescheduled by that answer would
        // already be pending when the handler is checked.
        AppHost.advance(1000)
        assertFalse((field("videoPositionCheckHandler") as Handler).hasCallbacks(field("videoPositionCheck") as Runnable))
    }

    @Test
    fun anIntentWithoutExtrasStillOpensThePlayer() {
        // Launched with no extras, so every value the activity reads from its intent falls back to
        // its default.
        val full = AppHost.launch(VideoPlayerActivity::class.java)
        assertTrue(MediaHost.shown<GoogleAdVideoPlayer>(full) != null)
    }
}
