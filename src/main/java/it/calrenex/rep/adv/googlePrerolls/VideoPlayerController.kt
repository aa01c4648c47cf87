package it.calrenex.rep.adv.googlePrerolls

import android.content.Context
import android.view.View
import android.widget.ProgressBar

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

/**
 * The IMA preroll flow on a VideoPlayerWithAdPlayback. requestAndPlayAds requests the VAST ad tag,
 * the ads play with their UI in the player's ad UI container, and the content starts once they are
 * over, when an ad fails, or at once when there is no ad tag. The PrerollListener hears each step,
 * and progress shows while an ad or the content is loading. While an ad plays, a tap on
 * playPauseToggle pauses or resumes it.
 */
class VideoPlayerController(context: Context,
                            private val videoPlayerWithAdPlayback: VideoPlayerWithAdPlayback,
                            private val playButton: View,
                            private val playPauseToggle: View,
                            language: String,
                            private val progress: ProgressBar?,
                            private val log: Logger?) {

    interface PrerollListener {
        fun onAdvStarted(ad: Ad)
        fun onAdvEnded()
        fun onAdvError()
        fun onAdvSkipped()
        fun onVideoStarded()
        fun onVideoEnded()
        fun onPlayPressed()
    }

    /**
     * Gets a line for each ad event and ad error.
     */
    interface Logger {
        fun log(message: String)
    }

    private val sdkFactory = ImaSdkFactory.getInstance()
    private val adsLoader: AdsLoader
    private var adsManager: AdsManager? = null
    private var prerollListener: PrerollListener? = null
    private var adTagUrl: String? = null
    private var contentStarted = false
    private var isAdPlaying = false

    /**
     * A failed request or ad skips to the content.
     */
    private val adErrorListener = AdErrorEvent.AdErrorListener { event ->
        log?.log("Ad Error: ${event.error.message}")
        prerollListener?.onAdvError()
        resumeContent()
    }

    private val adEventListener = AdEvent.AdEventListener { event ->
        log?.log("Event: ${event.type}")
        when (event.type) {
            AdEvent.AdEventType.LOADED -> adsManager?.start()
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> pauseContent()
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> resumeContent()
            AdEvent.AdEventType.STARTED -> {
                progress?.visibility = View.GONE
                prerollListener?.onAdvStarted(event.ad)
            }
            AdEvent.AdEventType.PAUSED -> { isAdPlaying = false }
            AdEvent.AdEventType.RESUMED -> { isAdPlaying = true }
            AdEvent.AdEventType.COMPLETED -> prerollListener?.onAdvEnded()
            AdEvent.AdEventType.SKIPPED -> prerollListener?.onAdvSkipped()
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                adsManager?.destroy()
                adsManager = null
            }
            else -> {}
        }
    }

    init {
        val settings = sdkFactory.createImaSdkSettings()
        settings.language = language
        val adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(videoPlayerWithAdPlayback.adUiContainer, videoPlayerWithAdPlayback.videoAdPlayer)
        adsLoader = sdkFactory.createAdsLoader(context, settings, adDisplayContainer)
        adsLoader.addAdErrorListener(adErrorListener)
        adsLoader.addAdsLoadedListener { loadedEvent ->
            adsManager = loadedEvent.adsManager
            adsManager?.addAdErrorListener(adErrorListener)
            adsManager?.addAdEventListener(adEventListener)
            adsManager?.init()
        }
        // The SDK is told when the content ends, for postrolls.
        videoPlayerWithAdPlayback.onContentComplete = {
            adsLoader.contentComplete()
            prerollListener?.onVideoEnded()
        }
        videoPlayerWithAdPlayback.videoPlayer.setOnPreparedListener { progress?.visibility = View.GONE }
        playButton.setOnClickListener { requestAndPlayAds() }
    }

    fun setContentVideo(url: String?) {
        videoPlayerWithAdPlayback.setContentVideoPath(url)
    }

    fun setPrerollListener(listener: PrerollListener) {
        prerollListener = listener
    }

    fun setAdTagUrl(url: String?) {
        adTagUrl = url
    }

    /**
     * Plays the ads of the ad tag, then the content. Without an ad tag the content starts at once.
     */
    fun requestAndPlayAds() {
        playButton.visibility = View.GONE
        prerollListener?.onPlayPressed()
        contentStarted = false
        val tagUrl = adTagUrl
        if (tagUrl == null || tagUrl.isEmpty()) {
            log?.log("No VAST ad tag URL specified")
            resumeContent()
            return
        }
        // A new request replaces the ads of the previous video.
        adsManager?.destroy()
        adsManager = null
        adsLoader.contentComplete()

        progress?.visibility = View.VISIBLE
        val request = sdkFactory.createAdsRequest()
        request.adTagUrl = tagUrl
        request.contentProgressProvider = videoPlayerWithAdPlayback.contentProgressProvider
        adsLoader.requestAds(request)
    }

    /**
     * Pauses the ad while one plays, the content otherwise.
     */
    fun pause() {
        videoPlayerWithAdPlayback.savePosition()
        val manager = adsManager
        if (manager != null && videoPlayerWithAdPlayback.isAdDisplayed) {
            manager.pause()
        } else {
            videoPlayerWithAdPlayback.pause()
        }
    }

    private fun pauseContent() {
        videoPlayerWithAdPlayback.pauseContentForAdPlayback()
        isAdPlaying = true
        playPauseToggle.setOnClickListener {
            if (isAdPlaying) adsManager?.pause() else adsManager?.resume()
        }
    }

    /**
     * Starts the content, or restarts it after an ad. An error while the content already plays
     * leaves it alone.
     */
    private fun resumeContent() {
        if (contentStarted && !videoPlayerWithAdPlayback.isAdDisplayed) return
        isAdPlaying = false
        playPauseToggle.setOnClickListener(null)
        playPauseToggle.isClickable = false
        progress?.visibility = View.VISIBLE
        if (videoPlayerWithAdPlayback.resumeContentAfterAdPlayback()) {
            contentStarted = true
            prerollListener?.onVideoStarded()
        } else {
            progress?.visibility = View.GONE
        }
    }
}
