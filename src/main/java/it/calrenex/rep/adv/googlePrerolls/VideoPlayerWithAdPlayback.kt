package it.calrenex.rep.adv.googlePrerolls

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

import it.calrenex.rep.R

/**
 * Hosts the GoogleAdVideoPlayer (id video_view) and the ad UI container (id googleAdUiContainer)
 * and lends them to the IMA SDK: videoAdPlayer plays the ads on the player, and
 * contentProgressProvider tells the SDK where the content is. The content position is saved while
 * an ad plays and restored after it.
 */
class VideoPlayerWithAdPlayback @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr) {

    lateinit var videoPlayer: GoogleAdVideoPlayer
        private set
    lateinit var adUiContainer: ViewGroup
        private set
    lateinit var videoAdPlayer: VideoAdPlayer
        private set
    lateinit var contentProgressProvider: ContentProgressProvider
        private set

    /**
     * True while the player holds an ad rather than the content.
     */
    var isAdDisplayed = false
        private set
    var onContentComplete: (() -> Unit)? = null

    private var contentVideoUrl: String? = null
    private var savedContentPosition = 0
    private var adMediaInfo: AdMediaInfo? = null
    private val adCallbacks = ArrayList<VideoAdPlayer.VideoAdPlayerCallback>()

    /**
     * The SDK expects the ad progress from the player while an ad plays; it is sent every 250 ms.
     */
    private val adProgressHandler = Handler(Looper.getMainLooper())
    private val adProgressTracker = object : Runnable {
        override fun run() {
            adMediaInfo?.let { info ->
                val progress = videoAdPlayer.adProgress
                adCallbacks.forEach { it.onAdProgress(info, progress) }
            }
            adProgressHandler.postDelayed(this, 250)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        videoPlayer = findViewById(R.id.video_view)
        adUiContainer = findViewById(R.id.googleAdUiContainer)

        videoAdPlayer = object : VideoAdPlayer {
            /**
             * The music stream's volume in percent.
             */
            override fun getVolume(): Int {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            }

            override fun loadAd(info: AdMediaInfo, podInfo: AdPodInfo) {
                adMediaInfo = info
                isAdDisplayed = false
                videoPlayer.setVideoPath(info.url)
            }

            override fun playAd(info: AdMediaInfo) {
                startAdTracking()
                if (isAdDisplayed) {
                    videoPlayer.start()
                } else {
                    isAdDisplayed = true
                    videoPlayer.play()
                }
            }

            override fun pauseAd(info: AdMediaInfo) {
                stopAdTracking()
                videoPlayer.pause()
            }

            override fun stopAd(info: AdMediaInfo) {
                stopAdTracking()
                videoPlayer.stopPlayback()
            }

            override fun release() {
                stopAdTracking()
            }

            override fun addCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
                adCallbacks.add(callback)
            }

            override fun removeCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
                adCallbacks.remove(callback)
            }

            override fun getAdProgress(): VideoProgressUpdate {
                if (!isAdDisplayed || videoPlayer.duration <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY
                }
                return VideoProgressUpdate(videoPlayer.currentPosition.toLong(), videoPlayer.duration.toLong())
            }
        }

        contentProgressProvider = object : ContentProgressProvider {
            override fun getContentProgress(): VideoProgressUpdate {
                if (isAdDisplayed || videoPlayer.duration <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY
                }
                return VideoProgressUpdate(videoPlayer.currentPosition.toLong(), videoPlayer.duration.toLong())
            }
        }

        // Player events are the ad's events while an ad is shown; the content only reports its end.
        videoPlayer.addPlayerCallback(object : GoogleAdVideoPlayer.PlayerCallback {
            override fun onPlay() {
                if (isAdDisplayed) adCallbacks.forEach { it.onPlay(adMediaInfo) }
            }

            override fun onPause() {
                if (isAdDisplayed) adCallbacks.forEach { it.onPause(adMediaInfo) }
            }

            override fun onResume() {
                if (isAdDisplayed) adCallbacks.forEach { it.onResume(adMediaInfo) }
            }

            override fun onError() {
                if (isAdDisplayed) adCallbacks.forEach { it.onError(adMediaInfo) }
            }

            override fun onCompleted() {
                if (isAdDisplayed) {
                    stopAdTracking()
                    adCallbacks.forEach { it.onEnded(adMediaInfo) }
                } else {
                    onContentComplete?.invoke()
                }
            }
        })
    }

    fun setContentVideoPath(url: String?) {
        contentVideoUrl = url
    }

    fun savePosition() {
        savedContentPosition = videoPlayer.currentPosition
    }

    /**
     * The content is stopped, and its controls hidden, while the ad takes the player.
     */
    fun pauseContentForAdPlayback() {
        videoPlayer.disablePlaybackControls()
        savePosition()
        videoPlayer.stopPlayback()
    }

    /**
     * Plays the content from where it stopped. Returns false when there is no content to play.
     */
    fun resumeContentAfterAdPlayback(): Boolean {
        val url = contentVideoUrl
        if (url.isNullOrEmpty()) return false
        isAdDisplayed = false
        videoPlayer.setVideoPath(url)
        videoPlayer.enablePlaybackControls()
        videoPlayer.seekTo(savedContentPosition)
        videoPlayer.play()
        return true
    }

    fun pause() {
        videoPlayer.pause()
    }

    private fun startAdTracking() {
        stopAdTracking()
        adProgressHandler.post(adProgressTracker)
    }

    private fun stopAdTracking() {
        adProgressHandler.removeCallbacks(adProgressTracker)
    }
}
