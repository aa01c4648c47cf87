/*
 * Handles a rewind tap by reading the active style's seek bar, subtracting 10000 from its progress
 * with a floor of 0, and passing the result with the player status to the manager's seek callback,
 * if set. After 300 ms it calls the seeked callback with false. Styles other than REP and RIT are
 * ignored.
 */
package it.calrenex.rep.player

import android.app.Activity
import android.os.Handler
import android.view.View

import androidx.appcompat.widget.AppCompatSeekBar

import it.calrenex.rep.R

class RewindClickListener(val playerManager: PlayerManager, val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (playerManager.playerStyle) {
            PlayerManager.PlayerStyle.REP -> {
                val seekBar = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep)
                // Step back by 10000, not below the start
                var newPosition = seekBar.progress - 10000
                // Example: progress 4000 gives -6000, which becomes 0. Progress 25000 gives 15000.
                if (newPosition <= 0) {
                    newPosition = 0
                }
                playerManager.eventAudioPlayerSeek?.invoke(playerManager.playerStatus, newPosition)

                // Posted on the clicking thread's looper, so seeked(false) arrives 300 ms after
                // the seek request.
                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        playerManager.eventAudioPlayerSeeked?.invoke(false)
                    }
                }, 300)
            }

            PlayerManager.PlayerStyle.RIT -> {
                val seekBar = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit)
                var newPosition = seekBar.progress - 10000
                if (newPosition <= 0) {
                    newPosition = 0
                }
                playerManager.eventAudioPlayerSeek?.invoke(playerManager.playerStatus, newPosition)

                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        playerManager.eventAudioPlayerSeeked?.invoke(false)
                    }
                }, 300)
            }

            else -> {}
        }
    }
}
