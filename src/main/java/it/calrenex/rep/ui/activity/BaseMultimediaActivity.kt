/*
 * Binds to a local audio streaming service, forwards its playback callbacks to the shared
 * PlayerManager controller, and forwards the controller's play, pause, stop and seek commands back
 * to the service. onCreate starts the binding and registers the controller listeners. When
 * StreamConnectionListener receives the binder, the `player` property becomes non-null and this
 * activity is registered as the service's PlayerControlsFace, so onPlay, onPlayerPaused and
 * onPlayerStop arrive here. While the service is connected, a Handler loop pushes the playback
 * position to the controller. A Cast session listener is registered only between onResume and
 * onPause, and finish and onDestroy stop playback and unbind.
 */
package it.calrenex.rep.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ToggleButton

import androidx.fragment.app.FragmentManager
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener

import it.elemedia.calrenex.it.android.R as AndroidR
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.service.audio.BasePlayerItem
import it.calrenex.rep.service.audio.PlayerControlsFace
import it.calrenex.rep.service.audio.StreamPlayerService
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.fragment.AudioVideoDetailFragment
import it.calrenex.rep.ui.fragment.NewsfeedFragment

import java.util.ArrayList

/**
 * Subclasses inherit the audio and Cast wiring; implementing PlayerControlsFace is what lets the
 * bound service call back into this activity once setPlayerFace has run.
 */
open class BaseMultimediaActivity : BasePaywallActivity(), PlayerControlsFace {

    /**
     * Copied into the player item as its article URL when toggleAudioButton starts playback; it
     * may stay null.
     */
    private var contentUrl: String? = null

    /**
     * Flipped on every toggleAudioButton call and cleared by onPlayerStop, so it holds the
     * requested state rather than the service's own isPlaying.
     */
    var audioContentIsPlaying: Boolean = false

    /**
     * Set by setAudioContent; toggleAudioButton builds and plays an item only when this is
     * non-null.
     */
    private var audioContent: NewsItem.NewsMedia? = null
    private var audioContentTrackingPage: String? = null
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; null means no service
     * is reachable.
     */
    private var audioPlayer: StreamPlayerService.LocalBinder? = null
    private var audioConnectionListener: StreamConnectionListener? = null
    /**
     * Inflated by addAudioPlayer and nulled by removeAudioPlayer; toggleAudioButton treats null as
     * "no player active".
     */
    private var audioPlayerLayout: View? = null

    /**
     * When false, a toggle can only tear down an active player, never start one.
     */
    var hasAudioContent: Boolean = false

    /* Player model for Player Buttons listing and detail */
    /* When you start player you can use playPlayer(item: BasePlayerItem) to set it. */
    private var playerItem: BasePlayerItem = BasePlayerItem()

    /**
     * Looked up again on every access, so it returns null whenever audioPlayerLayout is null; the
     * cast assumes play_btn is a ToggleButton.
     */
    val audioPlayButton: ToggleButton?
        get() {
            var toggleButton: ToggleButton? = null
            audioPlayerLayout?.let {
                toggleButton = audioPlayerLayout?.findViewById<View>(AndroidR.id.play_btn) as ToggleButton
            }
            return toggleButton
        }
    /**
     * Guards unbindAudioService, so the service is unbound at most once per successful bind.
     */
    private var serviceBound: Boolean = false

    /**
     * Read through the binder on every access, so each null check on it means "service connected
     * right now".
     */
    private val player: StreamPlayerService?
        get() = if (audioPlayer != null) audioPlayer!!.service else null


    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity, and both
     * the timer ticks and the overlay runnable run there.
     */
    private val updateAudioTimerHandler = Handler()
    /**
     * Reschedules itself every 500 ms while a service is connected and pushes the position only
     * while playing; once player is null it posts nothing more and the loop ends.
     */
    private val updateAudioTimerTask = object : Runnable {
        override fun run() {
            if (player != null) {
                if (player!!.isPlaying) {
                    PlayerManager.getInstance().setProgress(player!!.currentPosition)
                }
                // Removing before posting leaves at most one pending copy, even if
                // startTimerIfNeeded also queued this task.
                updateAudioTimerHandler.removeCallbacks(this)
                updateAudioTimerHandler.postDelayed(this, 500)
            }
        }
    }

    /**
     * Nothing in this class assigns it; onSessionStarted passes its current value to the remote
     * client's load.
     */
    var chromeCastMediaInfo: MediaInfo? = null

    var chromeCastSessionManager: SessionManager? = null

    var chromeCastSession: CastSession? = null

    /**
     * Cleared by the overlay's dismiss listener, so a non-null value means an overlay may still be
     * on screen.
     */
    internal var chromeCastIntroductoryOverlay: IntroductoryOverlay? = null

    private fun stopTimer() {
        updateAudioTimerHandler.removeCallbacks(updateAudioTimerTask)
    }

    /**
     * The first tick comes 100 ms after the call and later ones every 500 ms; calling stopTimer
     * first keeps repeated calls from onPlay and onPlayerLoading from stacking loops.
     */
    private fun startTimerIfNeeded() {
        if (player != null) {
            stopTimer()
            updateAudioTimerHandler.postDelayed(updateAudioTimerTask, 100)
        }
    }

    /**
     * Removes any overlay still showing, then builds a new one only for a non-null, visible
     * button; setSingleTime asks the Cast framework to show it only once.
     */
    fun showIntroductoryOverlay(chromeCastMediaButton: MediaRouteButton?) {
        if (chromeCastIntroductoryOverlay != null) {
            chromeCastIntroductoryOverlay!!.remove()
        }
        if (chromeCastMediaButton != null) {
            if (chromeCastMediaButton.visibility == View.VISIBLE) {
                // Posting defers building and showing to a later looper pass instead of running
                // inside the current call.
                Handler().post(object : Runnable {
                    override fun run() {
                        chromeCastIntroductoryOverlay = IntroductoryOverlay.Builder(this@BaseMultimediaActivity, chromeCastMediaButton)
                                .setTitleText(R.string.introducing_cast)
                                .setSingleTime()
                                .setOverlayColor(R.color.rit_bar)
                                .setOnOverlayDismissedListener(object : IntroductoryOverlay.OnOverlayDismissedListener {
                                    override fun onOverlayDismissed() {
                                        chromeCastIntroductoryOverlay = null
                                    }
                                })
                                .build()
                        if (chromeCastIntroductoryOverlay != null) {
                            chromeCastIntroductoryOverlay!!.show()
                        }
                    }
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* Audio Connection Listener Start */
        audioConnectionListener = StreamConnectionListener()
        if (audioConnectionListener != null) {
            try {
                // Records whether binding succeeded. finish() and onDestroy() unbind only when
                // this is true, and a thrown exception counts as not bound.
                serviceBound = bindService(
                        Intent(applicationContext, StreamPlayerService::class.java),
                        audioConnectionListener as StreamConnectionListener,
                        Context.BIND_AUTO_CREATE
                )

            } catch (e: Exception) {
                serviceBound = false
            }
        }
        /* Audio Connection Listener Stop */

        /* Chromecast Start */
        try {
            // getSharedInstance throws when Cast cannot initialize; the manager then stays null
            // and the Cast listener calls in onResume and onPause are skipped.
            chromeCastSessionManager = CastContext.getSharedInstance(this).sessionManager
        } catch (noGoogleServicesException: Exception) {
        }
        /* Chromecast Stop */

        PlayerManager.getInstance().setOnPlayerStatus { status ->
            if (PlayerManager.getInstance().playerMode === PlayerManager.PlayerMode.AUDIO) {
                // Controller commands reach the service only in AUDIO mode, other statuses are
                // ignored, and a null player makes each branch a no-op.
                when (status) {
                    PlayerManager.PlayerStatus.PLAY -> {
                        player?.unPausePlayer()
                    }
                    PlayerManager.PlayerStatus.PAUSE -> {
                        player?.pausePlayer()
                    }
                    PlayerManager.PlayerStatus.STOP -> {
                        player?.stopPlayer()
                    }
                    else -> {
                    }
                }
            }
        }

        // Seeking writes the position directly to the service, and the separate seeked callback
        // lets the service run its tracking once the seek ends.
        PlayerManager.getInstance().setOnAudioPlayerSeek { _, progress ->
            player?.currentPosition = progress
        }

        PlayerManager.getInstance().setOnAudioPlayerSeeked {
            player?.trackSeeked()
        }

        // The last entry of the fragments list is taken as the top fragment: a newsfeed, article
        // or audio/video detail fragment selects DETAIL, anything else, including an empty list,
        // selects LISTING.
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val fragmentManager = supportFragmentManager
                val listFragment = fragmentManager.fragments
                if (listFragment.size > 0 &&
                        (listFragment[listFragment.size - 1] is NewsfeedFragment ||
                                listFragment[listFragment.size - 1] is ArticleFragment ||
                                listFragment[listFragment.size - 1] is AudioVideoDetailFragment)) {
                    PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.DETAIL)
                } else {
                    PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.LISTING)
                }
            }
        })
    }

    /**
     * Playback is stopped only if it is actually playing, and the service is unbound before the
     * activity finishes.
     */
    override fun finish() {
        if (player != null && player!!.isPlaying) {
            player!!.stopPlayer()
        }
        unbindAudioService()
        super.finish()
    }

    /**
     * Clearing serviceBound after a successful unbind makes the later call from onDestroy a no-op;
     * exceptions from unbindService are swallowed.
     */
    private fun unbindAudioService() {
        try {
            if (serviceBound && audioConnectionListener != null) {
                unbindService(audioConnectionListener!!)
                serviceBound = false
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The timer stops first so no queued tick runs during teardown; nulling audioPlayer makes
     * player null for any later callback.
     */
    override fun onDestroy() {
        stopTimer()
        unbindAudioService()
        serviceBound = false
        audioPlayer = null
        super.onDestroy()
    }

    /**
     * Bridges the service connection to this activity's state; both callbacks also enable or
     * disable the play button when a layout exists.
     */
    private inner class StreamConnectionListener : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The cast assumes the service returns its LocalBinder, which holds for a service
            // running in the same process.
            audioPlayer = iBinder as StreamPlayerService.LocalBinder
            // This registration is what routes onPlay, onPlayerPaused, onPlayerStop and the other
            // face callbacks to this activity.
            player!!.setPlayerFace(this@BaseMultimediaActivity)
            audioPlayButton?.isEnabled = true
            // Syncs the button with any playback the service already had before this connection.
            updatePlayerViewState()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            audioPlayer = null
            audioPlayButton?.isEnabled = false
        }

    }

    /**
     * The service must be connected. Example: with content set and no layout, the first call flips
     * the flag to true, inflates the player and starts the item; the second call flips it to
     * false, finds the layout, and tears down and stops.
     */
    fun toggleAudioButton() {
        audioContentIsPlaying = !audioContentIsPlaying
        if (hasAudioContent && audioPlayerLayout == null) {
            addAudioPlayer()
            audioContent?.let {
                PlayerManager.getInstance().attach()

                playerItem.setTitle(it.title)
                playerItem.setSource(it.href)
                playerItem.setThumb(it.thumb)
                playerItem.setArticleUrl(contentUrl)
                // The tracking item is derived from the media and tagged with the page type stored
                // by setAudioContent.
                val videoItem = NielsenUtils.convertNewsMediaToVideoItem(it)
                videoItem.trackingPageType = audioContentTrackingPage
                playerItem.setTrackingItem(videoItem)
                player!!.playPlayer(playerItem)
            }
        }
        if ((!hasAudioContent || !audioContentIsPlaying) && audioPlayerLayout != null) {
            removeAudioPlayer()
            PlayerManager.getInstance().detach()
            player!!.stopPlayer()
        }
    }

    /**
     * Only stores the values; nothing plays until toggleAudioButton runs.
     */
    fun setAudioContent(audioContent: NewsItem.NewsMedia, audioContentTrackingPage: String?) {
        this.audioContent = audioContent
        this.audioContentTrackingPage = audioContentTrackingPage
    }

    fun setContentUrl(contentUrl: String?) {
        this.contentUrl = contentUrl
    }

    /**
     * The controller is attached even when the binder is null, and in that case nothing is played.
     */
    fun setPlaylist(playlist: ArrayList<BasePlayerItem>, position: Int) {
        PlayerManager.getInstance().attach()
        if (audioPlayer != null) {
            val player = audioPlayer!!.service
            player?.playPlayer(playlist, position)
        }
    }

    /**
     * Keeps the item so toggleAudioButton fills this same object later; the service must already
     * be connected.
     */
    fun playPlayer(playerItem: BasePlayerItem) {
        this.playerItem = playerItem
        player!!.playPlayer(playerItem)
    }

    /**
     * Called by the service when playback starts: it tracks, pushes duration and position, checks
     * the button, sets PLAY on the controller and starts the position loop, and any exception is
     * printed and skips the remaining steps.
     */
    override fun onPlay() {
        try {
            WebTrekkUtils.Companion.trackStartAudio(this)
            updatePlayerView()
            if (audioPlayButton != null) audioPlayButton!!.isChecked = true
            updatePlayerViewState()
            PlayerManager.getInstance().setStatus(PlayerManager.PlayerStatus.PLAY).update()
            startTimerIfNeeded()
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Unchecks the button and stops the loop; the PAUSE status is sent only while onSavedState is
     * false.
     */
    override fun onPlayerPaused() {
        if (audioPlayButton != null) audioPlayButton!!.isChecked = false
        updatePlayerViewState()
        stopTimer()

        if (!onSavedState) {
            PlayerManager.getInstance().setStatus(PlayerManager.PlayerStatus.PAUSE).update()
        }
    }

    /**
     * In a DetailActivity, the toolbar audio icon is reset; each lookup is null-checked, so a
     * missing fragment, view, toolbar or icon just skips that step.
     */
    override fun onPlayerStop() {
        removeAudioPlayer()
        audioContentIsPlaying = false
        invalidateOptionsMenu()
        if (this is DetailActivity) {
            val detailFragment = this.fragment
            if (detailFragment != null) {
                val detailView = this.fragment!!.view
                if (detailView != null) {
                    val toolBar = detailView.findViewById<View>(R.id.toolbar)
                    if (toolBar != null) {
                        val audioIcon = toolBar.findViewById<ImageView>(R.id.buttonAudio)
                        if (audioIcon != null) {
                            audioIcon.setImageResource(R.drawable.audio)
                        }
                    }
                }
            }
        }
        updatePlayerViewState()
        stopTimer()
        PlayerManager.getInstance().disappear()
    }

    override fun onPlayerLoading() {
        startTimerIfNeeded()
    }

    /**
     * Returns null while the service is not connected.
     */
    override fun getPlayerItem(): BasePlayerItem? {
        val player = player
        return player?.playerItem
    }

    /**
     * Refreshes the controller's title and image from the service's current item after it moves to
     * the next one.
     */
    override fun onPlayerNext() {
        val playerItem = getPlayerItem()
        if (playerItem != null) {
            PlayerManager.getInstance().setArticleTitle(playerItem.title).setImageUrl(playerItem.thumb)
        }
    }

    /**
     * Same refresh as onPlayerNext, for a move back.
     */
    override fun onPlayerPrev() {
        val playerItem = getPlayerItem()
        if (playerItem != null) {
            PlayerManager.getInstance().setArticleTitle(playerItem.title).setImageUrl(playerItem.thumb)
        }
    }

    /**
     * Sets the controller's range to the track duration and its progress to the current position.
     */
    private fun updatePlayerView() {
        if (player != null) {
            PlayerManager.getInstance().setMax(player!!.duration).setProgress(player!!.currentPosition)
        }
    }

    /**
     * A checked button means playing: pausing gives unchecked, playing gives checked, and an
     * IllegalStateException from the service is swallowed.
     */
    @Suppress("DEPRECATION")
    private fun updatePlayerViewState() {
        if (audioPlayer == null) {
            return
        }
        try {
            if (player!!.isPlaying || player!!.isPausing) {
                if (audioPlayButton != null) {
                    audioPlayButton!!.isChecked = !player!!.isPausing
                    updatePlayerView()
                }

            }
            player!!.isPlaying
        } catch (e: IllegalStateException) {
        }

    }

    /**
     * Only drops the reference; audioPlayButton then returns null, so later button updates are
     * skipped.
     */
    private fun removeAudioPlayer() {
        audioPlayerLayout = null
    }

    @Suppress("DEPRECATION")
    private fun addAudioPlayer() {
        // Inflated with no parent view.
        audioPlayerLayout = layoutInflater.inflate(R.layout.audio_player, null)
        if (audioPlayButton != null) {
            // A ToggleButton has already flipped its checked state when the click runs, so checked
            // means resume and unchecked means pause.
            audioPlayButton!!.setOnClickListener {
                if (audioPlayButton!!.isChecked) {
                    player!!.unPausePlayer()
                } else {
                    player!!.pausePlayer()
                }
                updatePlayerViewState()
            }

        }
    }


    /**
     * The session listener is registered only while the activity is resumed, matching the removal
     * in onPause.
     */
    override fun onResume() {
        if (chromeCastSessionManager != null) {
            chromeCastSessionManager!!.addSessionManagerListener(chromeCastSessionManagerListener, CastSession::class.java)
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (chromeCastSessionManager != null) {
            chromeCastSessionManager!!.removeSessionManagerListener(chromeCastSessionManagerListener, CastSession::class.java)
        }
    }

    /**
     * Shows the mini controller container if the layout has one and stores the session.
     */
    private fun onApplicationConnected(castSession: CastSession) {

        val castMiniController = findViewById<RelativeLayout>(R.id.castMiniControllerContainer)
        if (castMiniController != null) {
            castMiniController.visibility = View.VISIBLE
        }

        chromeCastSession = castSession
        chromeCastMediaInfo?.let {
        }
    }

    /**
     * Hides the mini controller container if present and drops the stored session.
     */
    private fun onApplicationDisconnected() {

        val castMiniController = findViewById<RelativeLayout>(R.id.castMiniControllerContainer)
        if (castMiniController != null) {
            castMiniController.visibility = View.GONE
        }
        chromeCastSession = null
    }

    /**
     * Started and resumed sessions count as connected, ended and failed ones as disconnected, and
     * the in-between callbacks do nothing.
     */
    private val chromeCastSessionManagerListener = object : SessionManagerListener<CastSession> {

        override fun onSessionEnded(session: CastSession?, error: Int) {
            onApplicationDisconnected()
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            onApplicationConnected(session)
        }

        override fun onSessionResumeFailed(session: CastSession?, error: Int) {
            onApplicationDisconnected()
        }

        // A new session loads chromeCastMediaInfo into the remote client when the client is
        // available, then the activity is marked as connected.
        override fun onSessionStarted(session: CastSession, sessionId: String?) {
            val client = session.remoteMediaClient
            if (client != null) {
                client.load(chromeCastMediaInfo)
            }
            onApplicationConnected(session)
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            onApplicationDisconnected()
        }

        override fun onSessionStarting(session: CastSession?) {}

        override fun onSessionEnding(session: CastSession?) {}

        override fun onSessionResuming(session: CastSession?, sessionId: String?) {}

        override fun onSessionSuspended(session: CastSession?, reason: Int) {}
    }
}
