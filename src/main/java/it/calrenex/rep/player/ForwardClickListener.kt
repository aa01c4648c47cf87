/*
 * Handles a forward tap by reading the seek bar of the active player style, adding 10000 to its
 * progress, and capping the result at that bar's max. It passes the new position and the player
 * status to the manager's seek callback, if one is set. After 300 ms it calls the seeked callback
 * with false. Styles other than REP and RIT are ignored.
 */
package it.calrenex.rep.player

import android.app.Activity
import android.os.Handler
import android.view.View

import androidx.appcompat.widget.AppCompatSeekBar

import it.calrenex.rep.R

class ForwardClickListener(private val playerManager: PlayerManager, private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (playerManager.playerStyle) {
            PlayerManager.PlayerStyle.REP -> {
                val seekBar = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep)
                // Step forward by 10000, not past the end of the seek bar
                var newPosition = seekBar.progress + 10000
                // Example: progress 55000 with max 60000 gives 65000, which is capped to 60000.
                // Progress 20000 simply becomes 30000.
                if (newPosition > activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep).max) {
                    newPosition = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep).max
                }
                playerManager.eventAudioPlayerSeek?.invoke(playerManager.playerStatus, newPosition)


                // The Handler is bound to the clicking thread's looper, so seeked(false) follows
                // the seek request by 300 ms.
                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        playerManager.eventAudioPlayerSeeked?.invoke(false)
                    }
                }, 300)
            }

            // Same steps as REP, but using the seekPlayerRit bar.
            PlayerManager.PlayerStyle.RIT -> {
                val seekBar = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit)
                var newPosition = seekBar.progress + 10000
                if (newPosition > activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit).max) {
                    newPosition = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit).max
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
