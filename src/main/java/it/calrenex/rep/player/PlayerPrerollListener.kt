/*
 * Reacts to preroll ad and video events from VideoPlayerController by updating the shared
 * PlayerManager's views and state and by reporting to tracking. While an ad runs, playingAdv is
 * true and currentVideoItem describes the ad. When the video starts, both switch to the real video
 * and its start is tracked. Pressing play requests the remote file's duration. On success or
 * failure, it records the length on videoDetail, sends a playback event and schedules the
 * manager's position check after 500 ms. When the video ends, its end is tracked, then the player
 * is hidden and closed.
 */
package it.calrenex.rep.player

import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.google.ads.interactivemedia.v3.api.Ad

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.googlePrerolls.VideoPlayerController
import it.calrenex.rep.service.RemoteMediaFileDurationProvider
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils

class PlayerPrerollListener(val playerManager: PlayerManager,
                            val analyticsSectionId: String?,
                            val videoDetail: NielsenUtils.VideoItem?,
                            val isLiveVideo: Boolean,
                            val videoUrl: String) : VideoPlayerController.PrerollListener {
    override fun onAdvStarted(ad: Ad) {
        val layoutPlayer = playerManager.activity.findViewById<FrameLayout>(R.id.containerPlayer)
        layoutPlayer?.findViewById<ImageButton>(R.id.fullScreen)?.visibility = View.GONE
        playerManager.activity.findViewById<TextView>(R.id.textPlayerTitle)?.text = playerManager.activity.getString(R.string.preroll_message)
        playerManager.playingAdv = true
        // The ad item is built from the creative id, title and duration plus the section id, so
        // the error and skip tracking below report the ad rather than the video.
        playerManager.currentVideoItem = NielsenUtils.convertAdvToVideoItem(ad.creativeId, ad.title, ad.duration, analyticsSectionId)
    }

    override fun onAdvEnded() {
        RepApplication.instance.appStopMeteringVideo()
    }

    override fun onAdvError() {
        // Reported with position 0 against whatever currentVideoItem holds, which is the ad item
        // once onAdvStarted has run.
        WebTrekkUtils.trackMedia(playerManager.activity, playerManager.currentVideoItem, WebTrekkUtils.PlayerAction.advError, 0)
    }

    override fun onAdvSkipped() {
        WebTrekkUtils.trackMedia(playerManager.activity, playerManager.currentVideoItem, WebTrekkUtils.PlayerAction.advSkip, 0)
    }

    override fun onVideoStarded() {
        playerManager.articleTitle?.let {
            // fromHtml strips markup so the title shows as plain text, replacing the preroll
            // message set in onAdvStarted.
            playerManager.activity.findViewById<TextView>(R.id.textPlayerTitle).text = Html.fromHtml(it).toString()
        }
        // Start playback after a short delay if the player has not started on its own
        if (playerManager.mVideoView?.isPlaying == false) {
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    playerManager.mVideoView?.play()
                }
            }, 1000)
        }

        playerManager.playingAdv = false
        playerManager.currentVideoItem = videoDetail
        // Live videos lose their playback controls, so the user cannot seek within them.
        if (isLiveVideo) {
            playerManager.mVideoView?.disablePlaybackControls()
        }
        playerManager.trackStartVideo()
    }

    override fun onVideoEnded() {
        // Tracking runs before the player is hidden and closed.
        playerManager.trackEndVideo()
        playerManager.disappear()
        playerManager.close()
    }

    override fun onPlayPressed() {
        // An empty URL skips the request, so no playback event is sent and no position check is
        // scheduled.
        if (!TextUtils.isEmpty(videoUrl)) {
            try {
                val durationProvider = RemoteMediaFileDurationProvider(videoUrl, object: RemoteMediaFileDurationProvider.RemoteMediaFileDurationProviderListener {
                    override fun requestSuccess(response: String) {
                        // toInt throws if the response is not a whole number. The failure path
                        // below records a length of 0 instead.
                        val videoLength = response.toInt()

                        videoDetail?.let {
                            it.setLength(videoLength)
                            playerManager.currentVideoItem = it

                            RepApplication.instance.appSendPlaybackEvent(it)
                        }

                        // Both outcomes schedule the same check, so position polling starts
                        // whether or not the duration was known.
                        playerManager.videoPositionCheckHandler.postDelayed(playerManager.videoPositionCheck, 500)
                    }

                    override fun requestFailed() {
                        videoDetail?.let {
                            it.setLength(0)
                            playerManager.currentVideoItem = it

                            RepApplication.instance.appSendPlaybackEvent(it)
                        }

                        playerManager.videoPositionCheckHandler.postDelayed(playerManager.videoPositionCheck, 500)
                    }
                })
                durationProvider.getDuration()
            }
            catch (ex: Exception) {}
        }
    }
}
