package it.calrenex.rep.adv.googlePrerolls

import android.content.Context
import android.util.AttributeSet
import android.widget.MediaController
import android.widget.VideoView

/**
 * The one VideoView that plays both the prerolls and the content. The registered callbacks hear
 * when playback starts, pauses, resumes, fails or completes; the content gets a MediaController
 * unless its controls are disabled.
 */
class GoogleAdVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        VideoView(context, attrs, defStyleAttr) {

    interface PlayerCallback {
        fun onPlay()
        fun onPause()
        fun onResume()
        fun onError()
        fun onCompleted()
    }

    private enum class PlaybackState {
        STOPPED, PAUSED, PLAYING
    }

    private val mediaController = MediaController(context)
    private var playbackState = PlaybackState.STOPPED
    private var controlsEnabled = false
    private val playerCallbacks = ArrayList<PlayerCallback>()

    init {
        mediaController.setAnchorView(this)
        mediaController.setMediaPlayer(this)
        enablePlaybackControls()

        // The player is reset on completion, so the next setVideoPath starts from a clean state.
        super.setOnCompletionListener { mediaPlayer ->
            mediaPlayer.reset()
            mediaPlayer.setDisplay(holder)
            playbackState = PlaybackState.STOPPED
            playerCallbacks.forEach { it.onCompleted() }
        }
        // Returning true marks the error as handled, so VideoView shows no dialog and no completion
        // follows.
        super.setOnErrorListener { _, _, _ ->
            playbackState = PlaybackState.STOPPED
            playerCallbacks.forEach { it.onError() }
            true
        }
    }

    fun addPlayerCallback(callback: PlayerCallback) {
        playerCallbacks.add(callback)
    }

    /**
     * A stopped player reports no duration.
     */
    override fun getDuration(): Int {
        return if (playbackState == PlaybackState.STOPPED) 0 else super.getDuration()
    }

    fun play() {
        start()
    }

    override fun start() {
        super.start()
        when (playbackState) {
            PlaybackState.STOPPED -> playerCallbacks.forEach { it.onPlay() }
            PlaybackState.PAUSED -> playerCallbacks.forEach { it.onResume() }
            PlaybackState.PLAYING -> {}
        }
        playbackState = PlaybackState.PLAYING
    }

    override fun pause() {
        super.pause()
        playbackState = PlaybackState.PAUSED
        playerCallbacks.forEach { it.onPause() }
    }

    override fun stopPlayback() {
        super.stopPlayback()
        playbackState = PlaybackState.STOPPED
    }

    fun disablePlaybackControls() {
        controlsEnabled = false
        mediaController.hide()
        setMediaController(null)
    }

    fun enablePlaybackControls() {
        controlsEnabled = true
        setMediaController(mediaController)
    }

    fun showController() {
        if (controlsEnabled) {
            mediaController.show()
        }
    }

    fun hideController() {
        mediaController.hide()
    }
}
