/*
 * Tests the audio playlist's service once the app has gone to the background. The @Before step
 * starts the playlist through MediaHost, takes the service and waits until its private
 * notification field is set. It then signals that the UI is hidden and checks that exactly one
 * background command reaches the player. The tests drive the player through the posted
 * notification's action PendingIntents, delivering the commands they queue with MediaHost, or
 * through its content intent.
 */
package it.calrenex.rep.service.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import it.calrenex.rep.AppHost
import it.calrenex.rep.RepTestRunner
import it.calrenex.rep.player.MediaHost
import it.calrenex.rep.player.ShadowImaSdkFactory
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.AudioVideoDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Background audio: the playlist's player service, its notification and the app going to the background. */
@RunWith(RepTestRunner::class)
@Config(shadows = [ShadowImaSdkFactory::class], instrumentedPackages = [ShadowImaSdkFactory.IMA])
class StreamPlayerServiceTest {

    private lateinit var service: StreamPlayerService
    private val notifications get() = MediaHost.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Null while nothing is posted, and also, because of singleOrNull, when more than one
     * notification is showing.
     */
    private val shown: Notification? get() = shadowOf(notifications).allNotifications.singleOrNull()

    @Before
    fun playInTheBackground() {
        MediaHost.playRepAudioArticles()
        service = MediaHost.playerService()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty()) // no notification while the app is in sight
        // The player's notification is made once its thumbnail has loaded (before the reader leaves the app)
        val made = StreamPlayerService::class.java.getDeclaredField("notification").apply { isAccessible = true }
        assertTrue(AppHost.idleUntil { made.get(service) != null })
        // The system tells the app its screens are hidden
        MediaHost.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // Hiding the UI must yield exactly one player command, the background action; single()
        // fails if any other command was queued.
        assertTrue(MediaHost.deliverPlayerCommands().single()!!.endsWith(".player.action.ACTION_APP_GOES_BKG"))
    }

    /**
     * Sends the action titled [title] and delivers the commands it queued. It then waits until the
     * notification is gone or shows the current item's title, so the next check sees the updated
     * notification. Returns the delivered commands.
     */
    private fun tapAction(title: String): List<String?> {
        shown!!.actions.single { it.title == title }.actionIntent.send()
        val commands = MediaHost.deliverPlayerCommands()
        AppHost.idleUntil { shown.let { it == null || it.extras.getString(Notification.EXTRA_TITLE) == service.playerItem?.title } }
        return commands
    }

    @Test
    fun playlistGoesOnInTheBackgroundDrivenFromItsNotification() {
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals(StreamPlayerService.CHANNEL_ID, foreground.channelId)
        // Four actions in this order. Pause sits at index 1 and becomes Play once paused, which
        // the wait below checks.
        assertEquals(listOf("Prev", "Pause", "Next", "Close"), foreground.actions.map { it.title })
        assertEquals("I libri della settimana", foreground.extras.getString(Notification.EXTRA_TITLE))

        tapAction("Pause")
        assertFalse(service.isPlaying)
        AppHost.idleUntil { shown?.actions?.get(1)?.title == "Play" }
        tapAction("Play")
        assertTrue(service.isPlaying)

        // Next moves from the first article to the second. The two Prev taps go back to the first,
        // then wrap to the playlist's last article.
        tapAction("Next")
        assertEquals("Reportage dal confine", shown!!.extras.getString(Notification.EXTRA_TITLE))
        tapAction("Prev")
        // Before the first article comes the last one
        tapAction("Prev")
        assertEquals("Intervista alla ministra: «La riforma è solo l'inizio»", shown!!.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(AppHost.idleUntil { service.isPlaying })
        AppHost.idleUntil(500) { false } // the notification's thumbnail loads settle

        // Close stops playback, removes the notification and takes the service out of the
        // foreground.
        tapAction("Close")
        assertFalse(service.isPlaying)
        assertNull(shown)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun notificationTapBringsThePlaylistBackAndTheServiceOutOfTheForeground() {
        AppHost.idleUntil { shown != null }
        // The content intent's saved Intent is launched directly, as a tap would, and opens
        // DetailActivity on AudioVideoDetailFragment.
        val page = shadowOf(shown!!.contentIntent).savedIntent
        assertEquals(AudioVideoDetailFragment::class.java.name, page.getStringExtra(DetailActivity.FRAGMENT_CLASS))
        AppHost.launch(DetailActivity::class.java, page)
        // Coming back to the foreground queues the foreground command last. The service leaves the
        // foreground but keeps playing.
        assertTrue(MediaHost.deliverPlayerCommands().last()!!.endsWith(".player.action.ACTION_APP_COME_FRG"))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(service.isPlaying)
    }
}
