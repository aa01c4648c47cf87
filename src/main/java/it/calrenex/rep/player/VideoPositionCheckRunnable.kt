/*
 * Polls the video view through the manager's handler every 500 ms. It copies the duration and
 * position into PlayerManager and sizes the seek bar to the played fraction of the screen width.
 * Play/pause transitions update playerStatus and start or stop metering, and while the video plays
 * the whole-second position goes to setPlaybackPosition. Each run reschedules itself.
 */
package it.calrenex.rep.player

import android.view.View
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.utils.Utils

internal class VideoPositionCheckRunnable(private val manager: PlayerManager) : Runnable {

    override fun run() {
        if (manager.currentVideoItem != null) {
            manager.videoDuration = manager.mVideoView!!.duration
            manager.currentPosition = manager.mVideoView!!.currentPosition

            val screenWidth = Utils.getDisplaySize(manager.activity).x

            // The view change goes through runOnUiThread so the seek bar is resized on the main
            // thread, whichever thread the handler delivers on.
            manager.activity.runOnUiThread {
                // The bar width is the played fraction of the screen width: 30000 ms of 120000 ms
                // on a 1080 px screen gives 270 px.
                manager.activity.findViewById<View>(R.id.seekBarVideoPlayer).layoutParams.width =
                        (screenWidth.toDouble() * manager.currentPosition / manager.videoDuration).toInt()
                manager.activity.findViewById<View>(R.id.seekBarVideoPlayer).requestLayout()
            }

            // Acting only when isPlaying differs from the cached flag makes status updates and
            // metering calls fire once per transition rather than on every tick.
            if (manager.mVideoView!!.isPlaying != manager.videoIsPlaying) {
                manager.videoIsPlaying = manager.mVideoView!!.isPlaying
                if (!manager.currentVideoItem!!.checkIsAd()) {
                    manager.currentVideoItem?.setLength(manager.mVideoView?.duration)
                }
                if (manager.mVideoView!!.isPlaying) {
                    manager.playerStatus = PlayerManager.PlayerStatus.PLAY
                    manager.update()
                    // startedAdv keeps an ad from starting metering again after a pause and
                    // resume.
                    if (manager.currentVideoItem!!.checkIsAd() && !manager.startedAdv) {
                        if (manager.currentVideoItem != null) {
                            RepApplication.instance.appStartMeteringVideo(manager.currentVideoItem!!)
                        }
                        manager.startedAdv = true
                    } else if (manager.videoDetail != null) {
                        RepApplication.instance.appStartMeteringVideo(manager.currentVideoItem!!)
                    }
                } else {
                    manager.playerStatus = PlayerManager.PlayerStatus.PAUSE
                    manager.update()
                    if (manager.videoDetail != null) {
                        RepApplication.instance.appStopMeteringVideo()
                    }
                }
            }

            if (manager.videoDuration > 0) {
                if (manager.mVideoView!!.isPlaying) {
                    // Milliseconds are truncated to seconds, so 12345 becomes 12, and
                    // setPlaybackPosition is called only when that second changes.
                    val videoTime = manager.mVideoView!!.currentPosition / 1000
                    if (manager.videoTime != videoTime) {
                        manager.videoTime = videoTime
                        if (manager.videoDetail != null) {
                            RepApplication.instance.setPlaybackPosition(manager.videoTime)
                        }
                    }
                }
            }
        }
        // Removing pending copies first keeps a single scheduled instance. Rescheduling happens
        // even with no current item, so polling continues until something else removes the
        // callbacks.
        manager.videoPositionCheckHandler.removeCallbacks(this)
        manager.videoPositionCheckHandler.postDelayed(this, 500)
    }
}
