package it.calrenex.rep.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import it.calrenex.rep.service.audio.PlayerController
import it.calrenex.rep.service.audio.StreamPlayerService

/**
 * Receives the media buttons (headset, lock screen) while the audio player holds them, and sends
 * the matching player action to StreamPlayerService. Only key presses count, not releases.
 */
class RemoteControlReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        if (event.action != KeyEvent.ACTION_DOWN) return

        val action = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> ".player.action.ACTION_TOGGLE_PLAY"
            KeyEvent.KEYCODE_MEDIA_PLAY -> ".player.action.ACTION_PLAY"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> ".player.action.ACTION_PAUSE"
            KeyEvent.KEYCODE_MEDIA_NEXT -> ".player.action.ACTION_NEXT"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> ".player.action.ACTION_PREV"
            KeyEvent.KEYCODE_MEDIA_STOP -> ".player.action.ACTION_STOP"
            else -> return
        }
        context.startService(Intent(context, StreamPlayerService::class.java).setAction(PlayerController.get(context, action)))
    }
}
