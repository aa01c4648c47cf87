/*
 * Runs one on-screen player panel inside an activity, which holds either an audio track or an
 * inline video with preroll ads, and animates the panel between a collapsed strip, an expanded
 * view and hidden. Its state lives in a few enum fields (mode, size, style, status and position)
 * that callers set through chainable setters, and update() then redraws every view of the panel
 * from those fields. setup(activity) must run first, because nearly every method looks up views
 * through the lateinit activity. A video goes through showVideoPlayer, then doShowVideoPlayer
 * (which inflates the layout, wires the ad controller and requests ads), then cinemaMode. Status
 * changes go out through the eventPlayerStatus callback, and close() or detach() send the panel
 * back to standby.
 */
package it.calrenex.rep.player

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.text.Html
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.googlePrerolls.GoogleAdVideoPlayer
import it.calrenex.rep.adv.googlePrerolls.PrerollItem
import it.calrenex.rep.adv.googlePrerolls.VideoPlayerController
import it.calrenex.rep.adv.googlePrerolls.VideoPlayerWithAdPlayback
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.model.newsfeed.fastsearch.Response
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.VideoPlayerActivity
import it.calrenex.rep.ui.widget.GlideApp
import it.calrenex.rep.utils.ArticleComposerUtils
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.Utils

import kotlin.jvm.JvmStatic

/**
 * All methods except setProgress touch views directly, so calls to them belong on the UI thread;
 * setProgress posts its own work to that thread.
 */
class PlayerManager {

    /**
     * Horizontal drag, converted from 36 dp to pixels, that a touch must pass before the panel
     * follows the finger and the gesture counts as a swipe.
     */
    private val SWIPE_WIDTH = Utils.dpToPx(36)
    /**
     * Height of the panel as a collapsed strip; every expand animation starts from this value and
     * collapse ends at it.
     */
    private val COLLAPSED_HEIGHT = Utils.dpToPx(63)
    /**
     * Toolbar height, used by cinemaMode and scrollTop to keep the expanded video below the
     * toolbar, and by checkIsCollabsed.
     */
    private val TOOLBAR_HEIGHT = Utils.dpToPx(58)
    private val MARGIN_DETAIL = Utils.dpToPx(0)
    /**
     * Bottom margin of the panel in listing position versus detail position; changePosition
     * animates between them through moveMargin.
     */
    private val MARGIN_LISTING = Utils.dpToPx(39)
    /**
     * Durations in milliseconds for the normal and the fast fade, slide and resize animations.
     */
    private val ANIMATION_TIME: Long = 300
    private val ANIMATION_TIME_FAST: Long = 90
    /**
     * Page URL of the current article. setArticleContent fills it, showVideoPlayer uses it to
     * fetch tracking data, checkVideoPlaying compares against it, and a title tap in video mode
     * opens it.
     */
    var articleUrl: String? = null
    internal var articleTitle: String? = null
    /**
     * Video view found in the inflated player layout by doShowVideoPlayer. It stays null until the
     * first video is shown, and after stopVideo takes it off screen it still holds the last view.
     */
    internal var mVideoView: GoogleAdVideoPlayer? = null
    private var mGoogleVideoPlayerController: VideoPlayerController? = null
    private var advClickCatcher: RelativeLayout? = null
    private var playOverlay: ImageView? = null
    /**
     * videoDetail is the tracking item of the content video, sent with the resume events and
     * passed to the fullscreen player. currentVideoItem is the ad-side item built in
     * doShowVideoPlayer and sent with the cinema-mode event.
     */
    internal var videoDetail: NielsenUtils.VideoItem? = null
    internal var currentVideoItem: NielsenUtils.VideoItem? = null
    var mVideoUrl: String? = null
    private var mAnalyticsSectionId: String? = null
    private var imageUrl: String? = null
    var playerMode = PlayerMode.STANDBY
    private var playerSize = PlayerSize.MAXIMIZED
    internal var playerStyle = PlayerStyle.RIT
    var playerStatus = PlayerStatus.STOP
    private var playerPosition = PlayerPosition.DETAIL
    /**
     * Only cinemaMode writes this, setting it to EXPANDED_HEIGHT before it works out the bottom
     * margin.
     */
    private var videoHeight = COLLAPSED_HEIGHT
    /**
     * Set by setup; any method that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var activity: Activity
    /**
     * Single listener slot for status changes. It fires after update() in play, pause and stop,
     * and also from close and from setMode when setMode stops running audio.
     */
    private var eventPlayerStatus: ((playerStatus: PlayerStatus) -> Unit)? = null
    internal var eventAudioPlayerSeek: ((playerStatus: PlayerStatus, progress: Int) -> Unit)? = null
    internal var eventAudioPlayerSeeked: ((seeked: Boolean) -> Unit)? = null
    /**
     * While playingAdv is true, update() hides the fullscreen button and shows the ad UI only when
     * maximized, and onActivityResumed restarts playback after a delay.
     */
    var playingAdv = false
    var startedAdv = false
    /**
     * The tag of the detail thumbnail whose video start(view) started. It is null once the player
     * closes.
     */
    var playingVideoId: Any? = null
    /**
     * Positions and duration start at -1. onActivityPaused copies currentPosition into
     * interruptedPosition; onActivityResumed seeks to it and then sets it to 0.
     */
    var videoDuration = -1
    var currentPosition = -1
    private var interruptedPosition = -1
    var videoTime = -1
    /**
     * Read by the close button and by stopAndRelease, which send the end-of-video event only while
     * this is true.
     */
    var videoIsPlaying = true
    private var isLiveVideo = false
    /**
     * Handler() with no looper argument binds to the looper of the thread that builds the manager,
     * so the first getInstance() call has to happen on a thread with a looper. videoPositionCheck
     * is posted on this handler and removed by stop, close and reset.
     */
    val videoPositionCheckHandler = Handler()
    internal val videoPositionCheck = VideoPositionCheckRunnable(this)

    /**
     * Delay in milliseconds before a video appears when no article URL is set. setMode sets it to
     * AFTER_AUDIO_DELAY when it stops audio that was playing or paused, and to 0 otherwise, so the
     * audio panel has time to disappear.
     */
    var waitAfterAudio = AFTER_AUDIO_DELAY

    /**
     * Height of the expanded panel, three quarters of the display width, computed again on every
     * read. For a width of 1080 px, 1080 / 4 * 3 = 810 px; integer division drops the remainder
     * first, so 1083 px also gives 810.
     */
    val EXPANDED_HEIGHT: Int
        get() {
            val display = activity.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size.x / 4 * 3
        }

    companion object {
        /**
         * Request code that fullscreen() passes to startActivityForResult, so the activity can
         * pick out this result in onActivityResult.
         */
        const val FULLSCREEN = 101

        /**
         * Shared default for waitAfterAudio. Because it is a var, changing it affects every later
         * setMode call that stops audio.
         */
        var AFTER_AUDIO_DELAY = 400L

        /**
         * Creates the instance on the first call and returns the same one after that.
         * playerManager is public, so code that reassigns it changes what later calls return.
         */
        @JvmStatic
        fun getInstance(): PlayerManager {
            if (playerManager == null) {
                playerManager = PlayerManager()
            }
            return playerManager!!
        }

        var playerManager: PlayerManager? = null
    }

    /**
     * Binds the manager to an activity. It resets mode, size, style and status, hides the control
     * rows, wires every button, both seek bars and the swipe gesture, then draws once with
     * update(). Calling it again with another activity rewires that activity's views;
     * playerPosition and the media fields keep their values.
     */
    fun setup(activity: Activity): PlayerManager {
        this.activity = activity
        playerMode = PlayerMode.STANDBY
        playerSize = PlayerSize.MAXIMIZED
        playerStyle = PlayerStyle.RIT
        playerStatus = PlayerStatus.STOP

        val rowPlayerControls = activity.findViewById<LinearLayout>(R.id.rowPlayerControls)
        rowPlayerControls.visibility = View.GONE
        val rowPlayerSeek = activity.findViewById<LinearLayout>(R.id.rowPlayerSeek)
        rowPlayerSeek.visibility = View.GONE
        val textPlayerTitle = activity.findViewById<TextView>(R.id.textPlayerTitle)
        textPlayerTitle.setOnClickListener {
            maximize()
        }
        val buttonPlayerPlay = activity.findViewById<ImageView>(R.id.buttonPlayerPlay)
        buttonPlayerPlay.setOnClickListener {
            // In video mode the click drives the video view directly before the shared play()
            // updates the buttons and notifies the status listener; in other modes only the state
            // change and the notification happen.
            if (playerMode == PlayerMode.VIDEO) {
                mVideoView?.play()
            }
            play()
        }
        val buttonPlayerPause = activity.findViewById<ImageView>(R.id.buttonPlayerPause)
        buttonPlayerPause.setOnClickListener {
            if (playerMode == PlayerMode.VIDEO) {
                mVideoView?.pause()
            }
            pause()
        }
        val buttonPlayerNext = activity.findViewById<ImageView>(R.id.buttonPlayerNext)
        // Next and previous are enabled only when setMode is called with playlist set to true.
        buttonPlayerNext.setOnClickListener(NextClickListener(activity))
        val buttonPlayerPrev = activity.findViewById<ImageView>(R.id.buttonPlayerPrev)
        buttonPlayerPrev.setOnClickListener(PrevClickListener(activity))
        val buttonPlayerSkipBackward = activity.findViewById<ImageView>(R.id.buttonPlayerSkipBackward)
        buttonPlayerSkipBackward.setOnClickListener(RewindClickListener(this, activity))
        val buttonPlayerSkipFoward = activity.findViewById<ImageView>(R.id.buttonPlayerSkipFoward)
        buttonPlayerSkipFoward.setOnClickListener(ForwardClickListener(this, activity))
        // One listener serves both seek bars. Only drags by the user are forwarded, so progress
        // set by setProgress does not come back as a seek, and lifting the finger reports that the
        // seek has ended.
        val seekListener = object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                p0: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                if (fromUser) {
                    eventAudioPlayerSeek?.invoke(playerStatus, progress)
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                eventAudioPlayerSeeked?.invoke(true)
            }

        }
        val seekPlayerRit = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit)
        seekPlayerRit.setOnSeekBarChangeListener(seekListener)
        val seekPlayerRep = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep)
        seekPlayerRep.setOnSeekBarChangeListener(seekListener)
        // The large play and pause buttons act like the small ones; update() decides which of the
        // four are visible.
        val buttonPlayerMegaPlay = activity.findViewById<ImageView>(R.id.buttonPlayerMegaPlay)
        buttonPlayerMegaPlay.setOnClickListener {
            if (playerMode == PlayerMode.VIDEO) {
                mVideoView?.play()
            }
            play()
        }
        val buttonPlayerMegaPause = activity.findViewById<ImageView>(R.id.buttonPlayerMegaPause)
        buttonPlayerMegaPause.setOnClickListener {
            if (playerMode == PlayerMode.VIDEO) {
                mVideoView?.pause()
            }
            pause()
        }

        val buttonPlayerMinimize = activity.findViewById<ImageView>(R.id.buttonPlayerMinimize)
        buttonPlayerMinimize.setOnClickListener {
            minimize()
        }
        // In video mode a title tap fades the panel and opens the article page when articleUrl is
        // known. In audio mode it switches between minimized and maximized.
        val txtPlayerTitle = activity.findViewById<TextView>(R.id.textPlayerTitle)
        txtPlayerTitle.setOnClickListener {
            if (playerMode == PlayerMode.VIDEO && articleUrl != null) {
                fadeOut()
                ContentResolverUtils.resolveContentUrl(activity, null, articleUrl!!)
            }
            if (playerMode == PlayerMode.AUDIO) {
                if (playerSize == PlayerSize.MINIMIZED) {
                    maximize()
                } else {
                    minimize()
                }
            }
        }
        val imagePlayerPreview = activity.findViewById<ImageView>(R.id.imagePlayerPreview)
        // A tap on the preview image switches size in any mode.
        imagePlayerPreview.setOnClickListener {
            if (playerSize == PlayerSize.MINIMIZED) {
                maximize()
            } else {
                minimize()
            }
        }
        val buttonPlayerClose = activity.findViewById<ImageView>(R.id.buttonPlayerClose)
        // Closing sends the end-of-video event only if a video is marked as playing, then animates
        // the panel away and clears the playback state.
        buttonPlayerClose.setOnClickListener {
            if (videoIsPlaying)
                trackEndVideo()
            disappear()
            close()
        }

        // Horizontal swipe on the player drags it; past half the screen width it is dismissed
        var startX = 0.0f
        // startX stores the touch-down raw X with its sign flipped, so startX + rawX is the signed
        // drag distance: a finger moving from 800 to 300 gives -500.
        val size = Utils.getDisplaySize(activity)
        val screenWidth = size.x
        var swiped = false
        val touchListener = object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // ACTION_DOWN records the start, ACTION_MOVE makes the panel follow the finger
                // once the drag passes SWIPE_WIDTH, and ACTION_UP decides between dismissing and
                // snapping back. Returning true consumes every event, which is why a tap with no
                // swipe is replayed through performClick.
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = -event.rawX
                        swiped = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (Math.abs(startX + event.rawX) > SWIPE_WIDTH) {
                            val containerPlayer = activity.findViewById<FrameLayout>(R.id.containerPlayer)
                            // Alpha uses the finger's absolute X, not the drag distance, divided
                            // by the screen width: a finger at 540 px on a 1080 px screen gives
                            // 0.5.
                            containerPlayer.alpha = 1 - event.rawX / screenWidth
                            swiped = true
                            // A zero-duration animator sets x straight to the drag offset, so the
                            // panel moves with the finger.
                            val animation = ObjectAnimator.ofFloat(activity.findViewById<FrameLayout>(R.id.containerPlayer), "x", startX + event.rawX)
                            animation.duration = 0
                            animation.start()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // A release past half the screen width dismisses the panel. On a 1080 px
                        // screen a drag of -600 passes 540 and slides out to the left, while a
                        // drag of 300 slides back through slideIn and fadeIn.
                        if (Math.abs(startX + event.rawX) > (screenWidth / 2)) {
                            if (startX + event.rawX < 0) {
                                slideOutOnLeft()
                            } else {
                                slideOutOnRight()
                            }
                            fadeOut()
                            close()
                        } else {
                            slideIn()
                            fadeIn()
                        }
                        if (!swiped)
                            view.performClick()
                    }
                }
                return true
            }
        }
        textPlayerTitle.setOnTouchListener(touchListener)
        val containerPlayer = activity.findViewById<FrameLayout>(R.id.containerPlayer)
        containerPlayer.setOnTouchListener(touchListener)
        // Draws the freshly reset state, which for STANDBY hides the panel.
        update()
        return this
    }

    /**
     * Pushes the current state into the views in a fixed order: background from position and size,
     * then elevation, then mode-specific visibility, then play and pause buttons from status, then
     * style colours. It only reads fields, so callers change fields first and call it afterwards.
     */
    fun update() {
        when (playerPosition) {
            PlayerPosition.DETAIL ->
                activity.findViewById<FrameLayout>(R.id.containerPlayer).setBackgroundResource(
                    if(playerSize == PlayerSize.MAXIMIZED)
                        R.drawable.player_background_detail_maximized
                    else
                        R.drawable.player_background_detail
                )
            PlayerPosition.LISTING ->
                activity.findViewById<FrameLayout>(R.id.containerPlayer).setBackgroundResource(
                    if(playerSize == PlayerSize.MAXIMIZED)
                        R.drawable.player_background_maximized
                    else
                        R.drawable.player_background
                )
        }
        // View elevation exists from API 21, so older devices get no shadow. The maximized panel
        // gets 3 dp and the minimized one none. The cast expects containerPlayer's parent to be a
        // RelativeLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val containerPlayer = activity.findViewById<FrameLayout>(R.id.containerPlayer)
            (containerPlayer.parent as RelativeLayout).elevation = if(playerSize == PlayerSize.MAXIMIZED) Utils.dpToPx(3).toFloat() else 0f
        }
        when (playerMode) {
            PlayerMode.VIDEO -> {
                val containerPlayer = activity.findViewById<FrameLayout>(R.id.containerPlayer)
                containerPlayer.visibility = View.VISIBLE
                val containerVideoPlayer = activity.findViewById<FrameLayout>(R.id.containerVideoPlayer)
                containerVideoPlayer.visibility = View.VISIBLE
                val rowPlayerControls = activity.findViewById<LinearLayout>(R.id.rowPlayerControls)
                rowPlayerControls.visibility = View.VISIBLE
                val rowPlayerSeek = activity.findViewById<LinearLayout>(R.id.rowPlayerSeek)
                rowPlayerSeek.visibility = View.VISIBLE
                val buttonPlayerMinimize = activity.findViewById<ImageView>(R.id.buttonPlayerMinimize)
                buttonPlayerMinimize.visibility = View.GONE
                val seekBarVideoPlayer = activity.findViewById<View>(R.id.seekBarVideoPlayer)
                seekBarVideoPlayer.visibility = View.VISIBLE
                val spaceVideoPlayer = activity.findViewById<Space>(R.id.spaceVideoPlayer)
                spaceVideoPlayer.visibility = View.VISIBLE
                val imagePlayerPreview = activity.findViewById<ImageView>(R.id.imagePlayerPreview)
                imagePlayerPreview.visibility = View.GONE
                // During an ad the fullscreen button stays hidden and the ad UI shows only when
                // maximized. Exceptions raised while finding or changing the ad container are
                // swallowed.
                if (playingAdv) {
                    activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.visibility = View.GONE
                    try {
                        when (playerSize) {
                            PlayerSize.MINIMIZED -> activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<FrameLayout>(R.id.googleAdUiContainer)?.visibility = View.INVISIBLE
                            PlayerSize.MAXIMIZED -> activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<FrameLayout>(R.id.googleAdUiContainer)?.visibility = View.VISIBLE
                        }
                        activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<FrameLayout>(R.id.googleAdUiContainer)?.invalidate()
                    } catch (e: Exception) {

                    }
                } else {
                    // Without an ad, fullscreen is offered only in the maximized panel.
                    when (playerSize) {
                        PlayerSize.MINIMIZED ->
                            activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.visibility = View.GONE
                        PlayerSize.MAXIMIZED ->
                            activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.visibility = View.VISIBLE
                    }
                    activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.invalidate()

                }
            }
            // Audio mode removes any inflated video layout from the video container, so no video
            // view stays attached there.
            PlayerMode.AUDIO -> {

                val containerLive = activity.findViewById<LinearLayout>(R.id.containerPlayerLive)
                containerLive.visibility = View.GONE
                val containerPlayer = activity.findViewById<FrameLayout>(R.id.containerPlayer)
                containerPlayer.visibility = View.VISIBLE
                val containerVideoPlayer = activity.findViewById<FrameLayout>(R.id.containerVideoPlayer)
                containerVideoPlayer.visibility = View.GONE
                activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).removeAllViews()
                val buttonPlayerMinimize = activity.findViewById<ImageView>(R.id.buttonPlayerMinimize)
                buttonPlayerMinimize.visibility = View.VISIBLE
                val spaceVideoPlayer = activity.findViewById<Space>(R.id.spaceVideoPlayer)
                spaceVideoPlayer.visibility = View.GONE
                val imagePlayerPreview = activity.findViewById<ImageView>(R.id.imagePlayerPreview)
                imagePlayerPreview.visibility = View.VISIBLE
                // The thin progress strip is reset to zero width and shown only when minimized;
                // the maximized panel shows the full control rows instead.
                when (playerSize) {
                    PlayerSize.MINIMIZED -> {
                        val buttonPlayerMinimize4 = activity.findViewById<ImageView>(R.id.buttonPlayerMinimize)
                        buttonPlayerMinimize4.visibility = View.GONE
                        val seekBarVideoPlayer4 = activity.findViewById<View>(R.id.seekBarVideoPlayer)
                        seekBarVideoPlayer4.layoutParams.width = 0
                        val seekBarVideoPlayer5 = activity.findViewById<View>(R.id.seekBarVideoPlayer)
                        seekBarVideoPlayer5.visibility = View.VISIBLE
                    }
                    PlayerSize.MAXIMIZED -> {
                        val buttonPlayerMinimize5 = activity.findViewById<ImageView>(R.id.buttonPlayerMinimize)
                        buttonPlayerMinimize5.visibility = View.VISIBLE
                        val rowPlayerControls = activity.findViewById<LinearLayout>(R.id.rowPlayerControls)
                        rowPlayerControls.visibility = View.VISIBLE
                        val rowPlayerSeek = activity.findViewById<LinearLayout>(R.id.rowPlayerSeek)
                        rowPlayerSeek.visibility = View.VISIBLE
                        val seekBarVideoPlayer4 = activity.findViewById<View>(R.id.seekBarVideoPlayer)
                        seekBarVideoPlayer4.layoutParams.width = 0
                        val seekBarVideoPlayer5 = activity.findViewById<View>(R.id.seekBarVideoPlayer)
                        seekBarVideoPlayer5.visibility = View.GONE
                    }
                }

                // The title is cleared before the optional article title is set, so a null title
                // leaves it empty rather than stale. Html.fromHtml removes markup and decodes
                // entities.
                val textPlayerTitle = activity.findViewById<TextView>(R.id.textPlayerTitle)
                textPlayerTitle.text = ""

                articleTitle?.let {
                    val textPlayerTitle2 = activity.findViewById<TextView>(R.id.textPlayerTitle)
                    textPlayerTitle2.text = Html.fromHtml(it).toString()
                }
                val parameters: RequestOptions = RequestOptions()
                // Without an image URL, the style's placeholder is centred inside the view. With
                // one, the image is centre-cropped and the placeholder appears only if loading
                // fails. Both get 4 dp rounded corners.
                if (imageUrl.isNullOrEmpty()) {
                    parameters.transforms(CenterInside(), RoundedCorners(Utils.dpToPx(4)))
                    val imagePlayerPreview4 = activity.findViewById<ImageView>(R.id.imagePlayerPreview)
                    imagePlayerPreview4.visibility = View.VISIBLE
                    GlideApp.with(activity).load(if(playerStyle == PlayerStyle.REP) R.drawable.rep_placeholder else R.drawable.rit_placeholder).apply(parameters).into(activity.findViewById<ImageView>(R.id.imagePlayerPreview))
                } else {
                    parameters.transforms(CenterCrop(), RoundedCorners(Utils.dpToPx(4)))
                    val imagePlayerPreview5 = activity.findViewById<ImageView>(R.id.imagePlayerPreview)
                    imagePlayerPreview5.visibility = View.VISIBLE
                    GlideApp.with(activity).load(imageUrl).error(if(playerStyle == PlayerStyle.REP) R.drawable.rep_placeholder else R.drawable.rit_placeholder).apply(parameters).into(activity.findViewById<ImageView>(R.id.imagePlayerPreview))
                }
            }
            PlayerMode.STANDBY -> {
                val containerPlayer2 = activity.findViewById<FrameLayout>(R.id.containerPlayer)
                containerPlayer2.visibility = View.GONE
            }
        }
        // The large buttons show in both sizes, and the small ones only when minimized. For
        // example, PLAY with MINIMIZED shows both the small and the large pause.
        when (playerStatus) {
            PlayerStatus.PLAY -> {
                val buttonPlayerPlay2 = activity.findViewById<ImageView>(R.id.buttonPlayerPlay)
                buttonPlayerPlay2.visibility = View.GONE
                val buttonPlayerPause2 = activity.findViewById<ImageView>(R.id.buttonPlayerPause)
                buttonPlayerPause2.visibility = if(playerSize == PlayerSize.MAXIMIZED) View.GONE else View.VISIBLE
                val buttonPlayerMegaPlay = activity.findViewById<ImageView>(R.id.buttonPlayerMegaPlay)
                buttonPlayerMegaPlay.visibility = View.GONE
                val buttonPlayerMegaPause2 = activity.findViewById<ImageView>(R.id.buttonPlayerMegaPause)
                buttonPlayerMegaPause2.visibility = View.VISIBLE
            }
            PlayerStatus.STOP, PlayerStatus.PAUSE -> {
                val imageButton2 = activity.findViewById<ImageView>(R.id.buttonPlayerPlay)
                imageButton2.visibility = if(playerSize == PlayerSize.MAXIMIZED) View.GONE else View.VISIBLE
                val imageButton3 = activity.findViewById<ImageView>(R.id.buttonPlayerPause)
                imageButton3.visibility = View.GONE
                val buttonPlayerMegaPlay = activity.findViewById<ImageView>(R.id.buttonPlayerMegaPlay)
                buttonPlayerMegaPlay.visibility = View.VISIBLE
                val buttonPlayerMegaPause2 = activity.findViewById<ImageView>(R.id.buttonPlayerMegaPause)
                buttonPlayerMegaPause2.visibility = View.GONE
            }
        }

        // Each style picks its colour and its own seek bar. The colour then tints the progress
        // strip and all five control icons.
        var tintColor:Int
        when (playerStyle) {
            PlayerStyle.RIT -> {
                tintColor = ContextCompat.getColor(activity, R.color.player_rit)
                val seekPlayerRep2 = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep)
                seekPlayerRep2.visibility = View.GONE
                val seekPlayerRit = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit)
                seekPlayerRit.visibility = View.VISIBLE
                activity.findViewById<View>(R.id.seekBarVideoPlayer).setBackgroundColor(tintColor)
            }
            PlayerStyle.REP -> {
                tintColor = ContextCompat.getColor(activity, R.color.player_rep)
                val seekPlayerRit2 = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit)
                seekPlayerRit2.visibility = View.GONE
                val seekPlayerRep = activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep)
                seekPlayerRep.visibility = View.VISIBLE
                activity.findViewById<View>(R.id.seekBarVideoPlayer).setBackgroundColor(tintColor)
            }
        }
        activity.findViewById<ImageView>(R.id.buttonPlayerMinimize).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        activity.findViewById<ImageView>(R.id.buttonPlayerPlay).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        activity.findViewById<ImageView>(R.id.buttonPlayerPause).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        activity.findViewById<ImageView>(R.id.buttonPlayerMegaPlay).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        activity.findViewById<ImageView>(R.id.buttonPlayerMegaPause).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Chainable setters only store the field. The change appears on the next update(), which
     * setMode, play, maximize and similar calls run.
     */
    fun setStyle(playerStyle: PlayerStyle): PlayerManager {
        this.playerStyle = playerStyle
        return this
    }

    fun setStatus(playerStatus: PlayerStatus): PlayerManager {
        this.playerStatus = playerStatus
        return this
    }

    fun setMode(playerMode: PlayerMode): PlayerManager {
        return setMode(playerMode, false)
    }

    /**
     * Next and previous are enabled and fully opaque only for a playlist, otherwise dimmed to half
     * opacity. Any call made while audio is playing or paused, even one that keeps AUDIO, stops
     * it, tells the listener, hides the panel and sets waitAfterAudio. The check reads the
     * previous mode, so it runs before the new mode is stored.
     */
    fun setMode(playerMode: PlayerMode, playlist: Boolean): PlayerManager {
        activity.findViewById<ImageView>(R.id.buttonPlayerNext).isEnabled = playlist
        activity.findViewById<ImageView>(R.id.buttonPlayerPrev).isEnabled = playlist
        activity.findViewById<ImageView>(R.id.buttonPlayerNext).alpha = if (playlist) 1f else 0.5f
        activity.findViewById<ImageView>(R.id.buttonPlayerPrev).alpha = if (playlist) 1f else 0.5f

        if (this.playerMode == PlayerMode.AUDIO && playerStatus != PlayerStatus.STOP) {
            waitAfterAudio = AFTER_AUDIO_DELAY
            playerStatus = PlayerStatus.STOP
            eventPlayerStatus?.invoke(playerStatus)
            disappear()
        } else {
            waitAfterAudio = 0
        }
        this.playerMode = playerMode
        update()
        return this
    }

    fun setSize(playerSize: PlayerSize): PlayerManager {
        this.playerSize = playerSize
        return this
    }

    fun setArticleTitle(title: String?): PlayerManager {
        articleTitle = title
        return this
    }

    /**
     * In video mode it rewires the fullscreen button, then draws the maximized state and grows the
     * panel. In video mode, growing to EXPANDED_HEIGHT also puts the app into cinema mode.
     */
    private fun maximize() {
        if (playerMode == PlayerMode.VIDEO) {
            activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.setOnClickListener {
                fullscreen()
            }
        }
        playerSize = PlayerSize.MAXIMIZED
        update()
        expand()
    }

    /**
     * Hides fullscreen, draws the minimized state, then shrinks the panel; the control rows are
     * hidden only when the shrink ends.
     */
    private fun minimize() {
        activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.visibility = View.GONE
        playerSize = PlayerSize.MINIMIZED
        update()
        collapse()
    }

    /**
     * Changes only the state and the buttons; it does not touch the video view.
     */
    fun play() {
        playerStatus = PlayerStatus.PLAY
        update()
        eventPlayerStatus?.invoke(playerStatus)
    }

    private fun pause() {
        playerStatus = PlayerStatus.PAUSE
        update()
        eventPlayerStatus?.invoke(playerStatus)
    }

    /**
     * stop also cancels the pending position check, which play and pause leave running.
     */
    fun stop() {
        playerStatus = PlayerStatus.STOP
        update()
        eventPlayerStatus?.invoke(playerStatus)
        videoPositionCheckHandler.removeCallbacks(videoPositionCheck)
    }

    /**
     * Sets the state to standby and minimized without calling update(), so the views keep their
     * look until the caller's disappear or fade animation hides them. The listener receives STOP
     * and playingVideoId is cleared.
     */
    internal fun close() {
        stopVideo()
        playerStatus = PlayerStatus.STOP
        eventPlayerStatus?.invoke(playerStatus)
        playerMode = PlayerMode.STANDBY
        playerSize = PlayerSize.MINIMIZED
        videoPositionCheckHandler.removeCallbacks(videoPositionCheck)
        playingVideoId = null
    }

    /**
     * reset clears any leftover swipe offset, alpha and top margin before the panel grows back,
     * then play() marks it as playing.
     */
    fun attach() {
        reset()
        appear()
        play()
    }

    /**
     * disappear reads playerSize to choose its starting height and close sets it to MINIMIZED, so
     * calling them in the other order would start the shrink from the collapsed height.
     */
    fun detach() {
        disappear()
        close()
    }

    /**
     * Starts the video of a detail thumbnail. The view's tag is the click listener that shows that
     * video, and it becomes playingVideoId so the thumbnail can be matched with the playing video.
     * A view without such a tag starts nothing.
     */
    fun start(view: View?) {
        val videoStarter = view?.tag as? View.OnClickListener ?: return
        videoStarter.onClick(view)
        // This is set after onClick runs, so if that click resets playingVideoId, the tag written
        // here replaces the reset.
        playingVideoId = view.tag
    }

    /**
     * Ends the playing video as the close button does.
     */
    fun stopAndRelease() {
        if (videoIsPlaying)
            trackEndVideo()
        disappear()
        close()
    }

    fun onActivityPaused() {
        // Only video mode saves the position and pauses; audio is not touched.
        if (playerMode == PlayerMode.VIDEO) {
            interruptedPosition = currentPosition
            mVideoView?.pause()
            pause()
        }
    }

    fun onActivityResumed() {
        // Seeks back to the saved position, then replays the init, play, pause and seek tracking
        // events at that position. An ad restarts after 200 ms, and the saved position is then set
        // to 0.
        if (playerMode == PlayerMode.VIDEO) {
            mVideoView?.let {
                it.seekTo(interruptedPosition)
            }
            WebTrekkUtils.trackMedia(activity, videoDetail, WebTrekkUtils.PlayerAction.videoInit, interruptedPosition)
            WebTrekkUtils.trackMedia(activity, videoDetail, WebTrekkUtils.PlayerAction.videoPlay, interruptedPosition)
            WebTrekkUtils.trackMedia(activity, videoDetail, WebTrekkUtils.PlayerAction.videoPause, interruptedPosition)
            WebTrekkUtils.trackMedia(activity, videoDetail, WebTrekkUtils.PlayerAction.videoSeek, interruptedPosition)
            if (playingAdv) {
                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        mVideoView?.play()
                    }
                }, 200)
            }
            interruptedPosition = 0
        }
    }

    /**
     * Seeks first, then plays.
     */
    fun goToPosition(position: Int) {
        mVideoView?.seekTo(position)
        mVideoView?.play()
    }

    fun checkVideoPlaying(videoUrl: String?): Boolean {
        if (playerMode == PlayerMode.VIDEO) {
            if (articleUrl?.replace("https://", "")?.replace("http://", "") ==
                videoUrl?.replace("https://", "")?.replace("http://", "")) {
                cinemaMode()
                return true
            }
            if (mVideoUrl == videoUrl) {
                cinemaMode()
                return true
            }
        }
        return false
    }

    /**
     * Moves the panel between the detail and listing layouts by setting the background and
     * animating the bottom margin. In video mode it also shrinks the video into an 80 dp thumbnail
     * with 8 dp margins, turns off touch on it, hides the controller and minimizes. Any other mode
     * just shows the preview image.
     */
    fun changePosition(playerPosition: PlayerPosition) {
        this.playerPosition = playerPosition
        when (playerPosition) {
            PlayerPosition.DETAIL -> {
                activity.findViewById<FrameLayout>(R.id.containerPlayer).setBackgroundResource(
                    if(playerSize == PlayerSize.MAXIMIZED)
                        R.drawable.player_background_detail_maximized
                    else
                        R.drawable.player_background_detail
                )
                moveMargin(MARGIN_DETAIL)
            }
            PlayerPosition.LISTING -> {
                activity.findViewById<FrameLayout>(R.id.containerPlayer).setBackgroundResource(
                    if(playerSize == PlayerSize.MAXIMIZED)
                        R.drawable.player_background_maximized
                    else
                        R.drawable.player_background
                )
                moveMargin(MARGIN_LISTING)
            }
        }
        if (playerMode == PlayerMode.VIDEO) {
            val margin = Utils.dpToPx(8)
            val containerVideoPlayer = activity.findViewById<FrameLayout>(R.id.containerVideoPlayer)
            (containerVideoPlayer.layoutParams as FrameLayout.LayoutParams).setMargins(margin, margin, margin, margin)
            val layoutParams = activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).layoutParams
            layoutParams.width = Utils.dpToPx(80)
            containerVideoPlayer.requestLayout()
            val spaceVideoPlayer2 = activity.findViewById<Space>(R.id.spaceVideoPlayer)
            spaceVideoPlayer2.visibility = View.VISIBLE
            val imagePlayerPreview = activity.findViewById<ImageView>(R.id.imagePlayerPreview)
            imagePlayerPreview.visibility = View.GONE
            mVideoView?.isClickable = false
            mVideoView?.isFocusable = false
            mVideoView?.hideController()
            playerSize = PlayerSize.MINIMIZED
            // expand with COLLAPSED_HEIGHT animates from and to the same height, so the height
            // stays the same. In video mode it still takes the app out of cinema mode, because the
            // target is not EXPANDED_HEIGHT.
            expand(COLLAPSED_HEIGHT)
            update()
            // A live video shows the live badge with a pulsing circle; otherwise the badge is
            // hidden.
            if (isLiveVideo) {
                val imagePlayerCircleLive = activity.findViewById<ImageView>(R.id.imagePlayerCircleLive)
                val anim = AnimationUtils.loadAnimation(activity, R.anim.pulse)
                imagePlayerCircleLive.startAnimation(anim)
                val containerPlayerLive3 = activity.findViewById<LinearLayout>(R.id.containerPlayerLive)
                containerPlayerLive3.visibility = View.VISIBLE
            } else {
                val containerPlayerLive2 = activity.findViewById<LinearLayout>(R.id.containerPlayerLive)
                containerPlayerLive2.visibility = View.GONE
            }
        } else {
            val containerPlayerLive = activity.findViewById<LinearLayout>(R.id.containerPlayerLive)
            containerPlayerLive.visibility = View.GONE
            val spaceVideoPlayer = activity.findViewById<Space>(R.id.spaceVideoPlayer)
            spaceVideoPlayer.visibility = View.GONE
            val imagePlayerPreview2 = activity.findViewById<ImageView>(R.id.imagePlayerPreview)
            imagePlayerPreview2.visibility = View.VISIBLE
        }
    }

    /**
     * Animates the panel's bottom margin from its current value to margin, reading the layout
     * params again on each frame. The params must be RelativeLayout.LayoutParams or the cast
     * throws. With a time of 0 the target is applied on the first frame.
     */
    private fun moveMargin(margin: Int, time: Long = ANIMATION_TIME) {
        val topMarginValueAnimator = ValueAnimator.ofInt((activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams as RelativeLayout.LayoutParams).bottomMargin, margin)
        topMarginValueAnimator.duration = time
        topMarginValueAnimator.addUpdateListener {
            val params = (activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams) as RelativeLayout.LayoutParams
            params.bottomMargin = topMarginValueAnimator.animatedValue as Int
            activity.findViewById<FrameLayout>(R.id.containerPlayer).requestLayout()
        }
        topMarginValueAnimator.start()
    }

    /**
     * Places the expanded panel below a given top offset. The bottom margin becomes the visible
     * frame's bottom minus marginTop minus EXPANDED_HEIGHT, set with no animation, while the top
     * margin moves to the toolbar height over time. With a bottom of 1920, marginTop 200 and an
     * expanded height of 810, the bottom margin is 910.
     */
    fun scrollTop(marginTop: Int, time: Long = 0L) {
        val r = Rect()
        val activityRoot = activity.window.decorView
        activityRoot.getWindowVisibleDisplayFrame(r)
        moveMargin(r.bottom - marginTop - EXPANDED_HEIGHT, 0)
        val topMarginValueAnimator = ValueAnimator.ofInt((activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams as RelativeLayout.LayoutParams).topMargin, TOOLBAR_HEIGHT)
        topMarginValueAnimator.duration = time
        topMarginValueAnimator.addUpdateListener {
            val params = activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams as RelativeLayout.LayoutParams
            params.topMargin = topMarginValueAnimator.animatedValue as Int
            activity.findViewById<FrameLayout>(R.id.containerPlayer).requestLayout()
        }
        topMarginValueAnimator.start()
    }

    /**
     * Returns true when the visible window height is less than the panel's bottom margin plus the
     * toolbar height. With a visible height of 1800, a bottom margin of 1700 and a 174 px toolbar,
     * 1800 < 1874 gives true.
     */
    fun checkIsCollabsed(): Boolean {
        val r = Rect()
        val activityRoot = activity.window.decorView
        activityRoot.getWindowVisibleDisplayFrame(r)
        val heightDiff = r.height()
        return heightDiff < ((activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams as RelativeLayout.LayoutParams).bottomMargin + TOOLBAR_HEIGHT)
    }

    /**
     * The default view argument is evaluated on each call, so setup must already have run. Fades
     * from the current alpha to fully opaque over ANIMATION_TIME.
     */
    fun fadeIn(view: View = activity.findViewById<FrameLayout>(R.id.containerPlayer)) {
        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1.0f)
        fadeIn.interpolator = AccelerateInterpolator()
        fadeIn.duration = ANIMATION_TIME
        fadeIn.start()
    }

    /**
     * Fades the panel to transparent. Only alpha changes, so the panel still takes up space and
     * receives touches unless something else hides it.
     */
    fun fadeOut() {
        val fadeOut = ObjectAnimator.ofFloat(activity.findViewById<FrameLayout>(R.id.containerPlayer), "alpha", 0f)
        fadeOut.interpolator = DecelerateInterpolator()
        fadeOut.duration = ANIMATION_TIME
        fadeOut.start()
    }

    /**
     * Same as fadeIn and fadeOut, but over ANIMATION_TIME_FAST.
     */
    fun fadeInFast(view: View = activity.findViewById<FrameLayout>(R.id.containerPlayer)) {
        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1.0f)
        fadeIn.interpolator = AccelerateInterpolator()
        fadeIn.duration = ANIMATION_TIME_FAST
        fadeIn.start()
    }

    fun fadeOutFast() {
        val fadeOut = ObjectAnimator.ofFloat(activity.findViewById<FrameLayout>(R.id.containerPlayer), "alpha", 0f)
        fadeOut.interpolator = DecelerateInterpolator()
        fadeOut.duration = ANIMATION_TIME_FAST
        fadeOut.start()
    }

    /**
     * Moves the panel back to x = 0 after a swipe that did not go far enough.
     */
    private fun slideIn() {
        val animation = ObjectAnimator.ofFloat(activity.findViewById<FrameLayout>(R.id.containerPlayer), "x", 0f)
        animation.interpolator = AccelerateInterpolator()
        animation.duration = ANIMATION_TIME_FAST
        animation.start()
    }

    /**
     * Grows the panel from COLLAPSED_HEIGHT to height, always starting from the collapsed height
     * rather than the current one, and shows the control rows before the animation starts. In
     * video mode, a target equal to EXPANDED_HEIGHT enters the app's cinema mode and any other
     * target leaves it.
     */
    private fun expand(height: Int = EXPANDED_HEIGHT, time: Long = ANIMATION_TIME) {
        if (playerMode == PlayerMode.VIDEO) {
            if (height == EXPANDED_HEIGHT)
                RepApplication.instance.appGoToCinemaModeVideo()
            else
                RepApplication.instance.appExitFromCinemaModeVideo()
        }
        val animator = ValueAnimator.ofInt(COLLAPSED_HEIGHT, height)
        animator.duration = time
        val rowPlayerControls2 = activity.findViewById<LinearLayout>(R.id.rowPlayerControls)
        rowPlayerControls2.visibility = View.VISIBLE
        val rowPlayerSeek2 = activity.findViewById<LinearLayout>(R.id.rowPlayerSeek)
        rowPlayerSeek2.visibility = View.VISIBLE
        animator.addUpdateListener { _ ->
            val layoutParams = activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams
            layoutParams.height = animator.animatedValue as Int
            activity.findViewById<FrameLayout>(R.id.containerPlayer).requestLayout()
        }
        animator.start()
    }

    /**
     * Sends the cinema-mode tracking event at the current position, then opens the fullscreen
     * player with the video URL, detail item, start position, section and live flag. The result
     * comes back to the activity with request code FULLSCREEN.
     */
    private fun fullscreen() {
        WebTrekkUtils.trackMedia(
            RepApplication.instance as Context,
            currentVideoItem,
            WebTrekkUtils.PlayerAction.videoCinemaMode, currentPosition
        )
        val intent = Intent(activity, VideoPlayerActivity::class.java)
        intent.putExtra("video_url", mVideoUrl)
        videoDetail?.let { intent.putExtra("detail", it) }
        intent.putExtra("has_adv", false)
        intent.putExtra("seek_time", currentPosition)
        intent.putExtra(VideoPlayerActivity.ANALYTICS_SECTION_ID, mAnalyticsSectionId)
        intent.putExtra(VideoPlayerActivity.IS_LIVE, isLiveVideo)
        activity.startActivityForResult(intent, FULLSCREEN)
    }

    /**
     * Shrinks from EXPANDED_HEIGHT to COLLAPSED_HEIGHT and hides the control rows when the
     * animation ends, so they stay visible while the panel shrinks.
     */
    private fun collapse() {
        playerSize = PlayerSize.MINIMIZED
        val animator = ValueAnimator.ofInt(EXPANDED_HEIGHT, COLLAPSED_HEIGHT)
        animator.duration = ANIMATION_TIME
        animator.addListener(object:  Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                val rowPlayerControls2 = activity.findViewById<LinearLayout>(R.id.rowPlayerControls)
                rowPlayerControls2.visibility = View.GONE
                val rowPlayerSeek2 = activity.findViewById<LinearLayout>(R.id.rowPlayerSeek)
                rowPlayerSeek2.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        animator.addUpdateListener { _ ->
            val layoutParams = activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams
            layoutParams.height = animator.animatedValue as Int
            activity.findViewById<FrameLayout>(R.id.containerPlayer).requestLayout()
        }
        animator.start()
    }

    /**
     * Grows the panel from height 0 to the height of its current size while fading in; attach
     * calls it after reset.
     */
    fun appear() {
        fadeIn()
        val animator = ValueAnimator.ofInt(0, if(playerSize == PlayerSize.MINIMIZED) COLLAPSED_HEIGHT else EXPANDED_HEIGHT)
        animator.duration = ANIMATION_TIME
        animator.addUpdateListener { _ ->
            val layoutParams = activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams
            layoutParams.height = animator.animatedValue as Int
            activity.findViewById<FrameLayout>(R.id.containerPlayer).requestLayout()
        }
        animator.start()
    }

    /**
     * Reverse of appear: shrinks from the current size's height to 0 while fading out, and returns
     * this so calls can be chained.
     */
    fun disappear(): PlayerManager {
        fadeOut()
        val animator = ValueAnimator.ofInt(if(playerSize == PlayerSize.MINIMIZED) COLLAPSED_HEIGHT else EXPANDED_HEIGHT, 0)
        animator.duration = ANIMATION_TIME
        animator.addUpdateListener { _ ->
            val layoutParams = activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams
            layoutParams.height = animator.animatedValue as Int
            activity.findViewById<FrameLayout>(R.id.containerPlayer).requestLayout()
        }
        animator.start()
        return this
    }

    /**
     * Slides the panel off screen by a full display width to the right; slideOutOnLeft uses the
     * negative width.
     */
    private fun slideOutOnRight() {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val animation = ObjectAnimator.ofFloat(activity.findViewById<FrameLayout>(R.id.containerPlayer), "x", size.x.toFloat())
        animation.duration = ANIMATION_TIME
        animation.start()
    }

    private fun slideOutOnLeft() {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val animation = ObjectAnimator.ofFloat(activity.findViewById<FrameLayout>(R.id.containerPlayer), "x", -size.x.toFloat())
        animation.duration = ANIMATION_TIME
        animation.start()
    }

    /**
     * Clears what a swipe or scroll left on the panel: pending position checks, horizontal offset,
     * alpha, and the top margin, which is set through a zero-length animator.
     */
    private fun reset() {
        videoPositionCheckHandler.removeCallbacks(videoPositionCheck)
        activity.findViewById<FrameLayout>(R.id.containerPlayer).translationX = 0f
        activity.findViewById<FrameLayout>(R.id.containerPlayer).alpha = 1f
        val topMarginValueAnimator = ValueAnimator.ofInt((activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams as RelativeLayout.LayoutParams).topMargin, 0)
        topMarginValueAnimator.duration = 0
        topMarginValueAnimator.addUpdateListener {
            val params = activity.findViewById<FrameLayout>(R.id.containerPlayer).layoutParams as RelativeLayout.LayoutParams
            params.topMargin = topMarginValueAnimator.animatedValue as Int
            activity.findViewById<FrameLayout>(R.id.containerPlayer).requestLayout()
        }
        topMarginValueAnimator.start()
    }

    /**
     * Sets the maximum of both seek bars and the end-time label. The value is in milliseconds, so
     * 125000 shows as 02:05.
     */
    fun setMax(max: Int): PlayerManager {
        activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep).max = max
        activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit).max = max
        activity.findViewById<TextView>(R.id.textPlayerEnd).text = formatSeconds(max)
        return this
    }

    /**
     * formatElapsedTime takes whole seconds and integer division drops the remainder, so 1999 ms
     * shows as 00:01.
     */
    private fun formatSeconds(milliseconds: Int): String {
        return DateUtils.formatElapsedTime((milliseconds/1000).toLong())
    }

    /**
     * Posts its work to the UI thread, so it can be called from any thread. Both seek bars take
     * the progress, and the thin strip's width is the display width scaled by progress over the
     * rep bar's max: 1080 px with 30000 of 120000 gives 270 px.
     */
    fun setProgress(progress: Int): PlayerManager {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep).progress = progress
                activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRit).progress = progress
                val display = Utils.getDisplaySize(activity)
                val width = display.x
                activity.findViewById<View>(R.id.seekBarVideoPlayer).layoutParams.width = (width.toDouble() * progress.toDouble() / activity.findViewById<AppCompatSeekBar>(R.id.seekPlayerRep).max.toDouble()).toInt()
                activity.findViewById<View>(R.id.seekBarVideoPlayer).requestLayout()
                activity.findViewById<TextView>(R.id.textPlayerStart).text = formatSeconds(progress)
            }
        })

        return this
    }

    /**
     * Stored here; update reads it in audio mode to load the preview image.
     */
    fun setImageUrl(url: String?): PlayerManager {
        imageUrl = url
        return this
    }

    /**
     * Each of these setters replaces the previous listener; there is one slot per event.
     */
    fun setOnPlayerStatus(event: (status: PlayerStatus) -> Unit) {
        eventPlayerStatus = event
    }

    fun setOnAudioPlayerSeek(event: (status: PlayerStatus, progress: Int) -> Unit) {
        eventAudioPlayerSeek = event
    }

    fun setOnAudioPlayerSeeked(event: (seeked: Boolean) -> Unit) {
        eventAudioPlayerSeeked = event
    }

    /**
     * Entry point for inline video. setMode(VIDEO) runs first, so any active audio is stopped and
     * waitAfterAudio is set. The tracking item gets the live flag, page type (falling back to the
     * section), ad section and video flag. With an article URL, the fast search feed for its
     * content URL is fetched and the player is shown in its callback; without one, the player is
     * shown after waitAfterAudio milliseconds. callback receives true once the player is shown.
     */
    fun showVideoPlayer(articleDetail: NielsenUtils.VideoItem?, videoUrl: String?, mAnalyticsSectionId: String?, isLiveVideo: Boolean = false, trackingPageType: String? = null, callback: ((Boolean) -> Unit)? = null) {
        setMode(PlayerMode.VIDEO)
        articleDetail?.isLive = isLiveVideo
        articleDetail?.trackingPageType = trackingPageType ?: mAnalyticsSectionId
        articleDetail?.advSection = mAnalyticsSectionId
        articleDetail?.isVideo = true
        articleUrl?.let {
            articleDetail?.articleUrl = it
            var contentUrl: String? = ArticleComposerUtils.createUrlArticle(it).contentUrl
            if (contentUrl != null) {
                // A fast search URL with an audiovideo segment is cut before "/audiovideo", so
                // ".../fast_search/x/audiovideo/y" becomes ".../fast_search/x".
                if (contentUrl.contains("fast_search") && contentUrl.contains("audiovideo"))
                    contentUrl = contentUrl.substringBefore("/audiovideo")
                NetworkManager(activity).getFastSearchFeed(contentUrl, (fun(response: Response?) {
                    // Only the first asset's wtData is copied onto the tracking item. An empty or
                    // missing list leaves the item unchanged, and the player still opens.
                    response?.assetList?.let { assetList ->
                        if (assetList.size > 0)
                            articleDetail?.wtData = assetList[0].wtData
                    }
                    doShowVideoPlayer(articleDetail, videoUrl, mAnalyticsSectionId, isLiveVideo, response?.assetList?.getOrNull(0))
                    callback?.invoke(true)
                }))
            }
            // Returning here skips the delayed path whenever articleUrl is set, so if articleUrl
            // gives no content URL, neither the player nor callback runs.
            return
        }
        Handler().postDelayed(object : Runnable {
            override fun run() {
                doShowVideoPlayer(articleDetail, videoUrl, mAnalyticsSectionId, isLiveVideo)
                callback?.invoke(true)
            }
        }, waitAfterAudio)
    }

    /**
     * Builds the inline player. It resets the panel, forces video mode, minimized size, RIT style
     * and PLAY, inflates a new player layout in place of any previous one and stores the media
     * fields. The fullscreen button is wired but hidden. The ad controller then gets the content
     * URL, preroll listener and ad tag and requests ads, and cinemaMode expands the panel.
     */
    private fun doShowVideoPlayer(articleDetail: NielsenUtils.VideoItem?, videoUrl: String?, mAnalyticsSectionId: String?, isLiveVideo: Boolean = false, asset: Asset? = null) {
        reset()
        playerMode = PlayerMode.VIDEO
        playerSize = PlayerSize.MINIMIZED
        playerStyle = PlayerStyle.RIT
        playerStatus = PlayerStatus.PLAY
        val layout = LayoutInflater.from(activity).inflate(R.layout.activity_video_player, null)
        activity.findViewById<FrameLayout>(R.id.containerVideoPlayer)?.removeAllViews()
        activity.findViewById<FrameLayout>(R.id.containerVideoPlayer)?.addView(layout)
        activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).isClickable = false
        activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).isFocusable = false
        this.mAnalyticsSectionId = mAnalyticsSectionId
        this.videoDetail = articleDetail
        mVideoUrl = videoUrl
        this.isLiveVideo = isLiveVideo
        activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.setOnClickListener {
            fullscreen()
        }
        activity.findViewById<FrameLayout>(R.id.containerPlayer)?.findViewById<ImageButton>(R.id.fullScreen)?.visibility = View.GONE
        mVideoView = layout.findViewById<GoogleAdVideoPlayer>(R.id.video_view)
        advClickCatcher = layout.findViewById<RelativeLayout>(R.id.advClickCatcher)
        playOverlay = layout.findViewById<ImageView>(R.id.playOverlay)
        // The click catcher switches between pausing with the play overlay shown and starting with
        // it hidden; both views start hidden.
        advClickCatcher?.setOnClickListener {
            if (mVideoView?.isPlaying!!) {
                mVideoView?.pause()
                playOverlay?.visibility = View.VISIBLE
            } else {
                mVideoView?.start()
                playOverlay?.visibility = View.GONE
            }
        }
        advClickCatcher?.visibility = View.GONE
        playOverlay?.visibility = View.GONE
        val playerWithAdPlayback = layout.findViewById<VideoPlayerWithAdPlayback>(R.id.videoPlayerWithAdPlayback)
        val btnPlay = layout.findViewById<ImageButton>(R.id.googlePlayButton)
        val adUiContainer = layout.findViewById<ViewGroup>(R.id.videoPlayerWithAdPlayback)
        val progress = layout.findViewById<ProgressBar>(R.id.videoProgress)
        mGoogleVideoPlayerController = VideoPlayerController(this.activity, playerWithAdPlayback,
                btnPlay, adUiContainer, "it", progress, null)

        // The ad tag URL is built in steps: a base preroll URL, then page URL and description
        // info, then custom parameters derived from the section id.
        var defaultPreroll: String?
        defaultPreroll = PrerollItem().urlWithRand9!!

        defaultPreroll = PrerollItem.addUrlInfo(defaultPreroll, "www.newsportal.example")
        defaultPreroll = PrerollItem.addUrlDescriptionInfo(defaultPreroll, "www.newsportal.example")

        val customParams = PrerollItem.getCustomParams(mAnalyticsSectionId)

        defaultPreroll = PrerollItem.addCustomParams(defaultPreroll, customParams)

        // Ad-side tracking item built from empty strings and a zero duration for this section,
        // before ads are requested.
        currentVideoItem = NielsenUtils.convertAdvToVideoItem("", "", 0.0, mAnalyticsSectionId)

        mGoogleVideoPlayerController?.setContentVideo(mVideoUrl)
        mGoogleVideoPlayerController?.setPrerollListener(PlayerPrerollListener(this, mAnalyticsSectionId, articleDetail, isLiveVideo, mVideoUrl ?: ""))
        mGoogleVideoPlayerController?.setAdTagUrl(defaultPreroll)
        mGoogleVideoPlayerController?.requestAndPlayAds()

        cinemaMode()
        update()
    }

    /**
     * Makes the video interactive and full width, then places the panel below the toolbar with
     * bottom margin = display height − top of the visible frame − toolbar − video height; with
     * 1920, 72, 174 and 810 that is 864 px. The panel then expands to EXPANDED_HEIGHT at once,
     * which enters the app's cinema mode, and is marked maximized.
     */
    private fun cinemaMode() {
        mVideoView?.isClickable = true
        mVideoView?.isFocusable = true
        mVideoView?.showController()

        (activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).layoutParams as FrameLayout.LayoutParams).setMargins(0, 0, 0, 0)
        activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).requestLayout()
        val r = Rect()
        val activityRoot = activity.window.decorView
        activityRoot.getWindowVisibleDisplayFrame(r)
        videoHeight = EXPANDED_HEIGHT
        moveMargin(Utils.getDisplaySize(activity).y - r.top - TOOLBAR_HEIGHT - videoHeight, 0)
        expand(EXPANDED_HEIGHT, 0)
        playerSize = PlayerSize.MAXIMIZED
        fadeIn()
        update()
    }

    /**
     * Start and end tracking calls for a video; the end call goes through the application
     * instance.
     */
    internal fun trackStartVideo() {
        WebTrekkUtils.trackStartVideo(activity)
    }

    internal fun trackEndVideo() {
        RepApplication.instance.appEndMeteringVideo()
    }

    /**
     * Sets the article data that both video and audio modes read: the URL for the feed lookup and
     * matching, and the title for the panel.
     */
    fun setArticleContent(url: String?, title: String?): PlayerManager {
        articleUrl = url
        articleTitle = title
        return this
    }

    /**
     * Stops and removes any inline video, then redraws for the current mode.
     */
    fun toggleAudio() {
        stopVideo()
        update()
    }

    /**
     * STANDBY hides the panel; VIDEO and AUDIO choose which parts update() shows.
     */
    enum class PlayerMode {
        STANDBY, VIDEO, AUDIO
    }

    enum class PlayerSize {
        MINIMIZED, MAXIMIZED
    }

    enum class PlayerStyle {
        RIT, REP
    }

    /**
     * PLAY shows the pause buttons. STOP and PAUSE look the same and differ only in what the
     * listener receives.
     */
    enum class PlayerStatus {
        STOP, PAUSE, PLAY
    }

    /**
     * Chooses the background drawables, and the bottom margin set by changePosition.
     */
    enum class PlayerPosition {
        LISTING, DETAIL
    }

    /**
     * Stops the video view and removes the inflated layout; mVideoView still points at the removed
     * view afterwards.
     */
    private fun stopVideo() {
        mVideoView?.stopPlayback()
        activity.findViewById<FrameLayout>(R.id.containerVideoPlayer).removeAllViews()
    }
}
