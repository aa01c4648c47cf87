/*
 * Builds the detail screen for one video or audio item and ties its thumbnail to the shared
 * PlayerManager. composeVideoDetail themes the root, inflates a detail layout, fills its labels
 * from the Asset and wires the buttons. A tap on the thumbnail starts audio or video playback, or
 * shows a subscribe dialog when the user has no authorization. The local realContentVideo holds
 * the view the player follows. Scroll events, the callback after the video player opens and a
 * delayed check on open each pass it to checkVideoScroll, which moves the player to the DETAIL
 * position and drops the view, or sends the view's screen top to the player.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.player.PlayerManager.PlayerMode
import it.calrenex.rep.player.PlayerManager.PlayerSize
import it.calrenex.rep.player.PlayerManager.PlayerStatus
import it.calrenex.rep.player.PlayerManager.PlayerStyle
import it.calrenex.rep.service.audio.BasePlayerItem
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils.ActionEvent
import it.calrenex.rep.tracking.WebTrekkUtils.DetailType.AudioDetail
import it.calrenex.rep.tracking.WebTrekkUtils.DetailType.VideoDetail
import it.calrenex.rep.ui.activity.BaseMultimediaActivity
import it.calrenex.rep.ui.widget.RepTextView

/**
 * The class has no state of its own: everything sits in the companion object, and per-screen state
 * lives in locals of each composeVideoDetail call that its listeners capture.
 */
class VideoSingleContentComposerUtils {
    companion object {



        /**
         * The root must contain container, articleContainer, headerConteiner and scrollContainer.
         * When articleContent is null, only the backgrounds are set and the header is cleared; no
         * view is added. darkTheme picks the layout, the button colors and which remote-config
         * service gets the tracking data.
         */
        fun composeVideoDetail(
            context: Context,
            root: View,
            originalUrl: String,
            articleContent: Asset?,
            darkTheme: Boolean,
            trackingService: Service?
        ) {
            // The same theme color goes on root, container and articleContainer, so none of these
            // layers keeps a color from the other theme.
            root.setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.black else R.color.white))
            root.findViewById<LinearLayout>(R.id.container).setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.black else R.color.white))
            root.findViewById<LinearLayout>(R.id.articleContainer).setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.black else R.color.white))

            // Inflated with no parent; it gets its layout params only when it is added to
            // articleContainer further down.
            val videoView = LayoutInflater.from(context).inflate(if (darkTheme) R.layout.audiovideo_video_detail else R.layout.audiovideo_video_rep_detail, null)
            // The header is emptied on every call, even when articleContent is null.
            root.findViewById<LinearLayout>(R.id.headerConteiner).removeAllViews()
            // Shared by the scroll listener, the click handler and the delayed checks. A null
            // value means no view is being followed, so those checks do nothing.
            var realContentVideo: View? = null

if (articleContent != null) {

                PreferencesManager.getRemoteConfig(context) {
                    val service = if (darkTheme) it.rtvService else it.audioVideoService

                    if (null != service) {
                        val title = articleContent.title.toLowerCase()
                        // Appends the asset path to the current trackingId, e.g. base "v/" with
                        // categoryPath "tv", categoryId 5, season id 2, title "Il Mio Show" and id
                        // 9 gives "v/tv-5/stagione-2/il-mio-show-9".
                        service.trackingId = service.trackingId + articleContent.categoryPath + "-" + articleContent.categoryId + "/stagione-" + articleContent.season?.id + "/" + title.replace(" ", "-") + "-" + articleContent.id
                        service.trackingPageType = if (articleContent.checkIsAudio()) AudioDetail.detail else VideoDetail.detail
                    }
                }

                realContentVideo = videoView.findViewById<View>(R.id.picture)
                // The listener acts only while a view is followed and the player is in VIDEO mode
                // with status PLAY. Once checkVideoScroll returns null, later scrolls are ignored
                // until the thumbnail is tapped again.
                root.findViewById<NestedScrollView>(R.id.scrollContainer)
                    .setOnScrollChangeListener { view, _, _, _, _ ->
                    if (realContentVideo != null && PlayerManager.getInstance().playerMode ==
                        PlayerMode.VIDEO && PlayerManager.getInstance().playerStatus ==
                        PlayerStatus.PLAY) {
                        var scrollContainer = root.findViewById<NestedScrollView>(R.id.scrollContainer)

                        realContentVideo = checkVideoScroll(scrollContainer, realContentVideo!!)
                    }
                }

                 if (darkTheme) {
                    videoView.findViewById<Button>(R.id.goToSerie).setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey))
                    videoView.findViewById<Button>(R.id.goToSerie).setTextColor(ContextCompat.getColor(context, R.color.dark_grey))
                } else {
                    videoView.findViewById<Button>(R.id.goToSerie).setBackgroundColor(ContextCompat.getColor(context, R.color.red))
                    videoView.findViewById<Button>(R.id.goToSerie).setTextColor(ContextCompat.getColor(context, R.color.white))
                }

                videoView.findViewById<Button>(R.id.goToSerie).setOnClickListener { v ->
                    val serieUrl  = originalUrl.replace(Regex(EPISODE_REGEX), "")
                    ContentResolverUtils.resolveContentUrl(context, null, serieUrl)
                }

                // Only the first media is read. The subtitle starts hidden and is shown only for
                // content type "episode" (with the season's contentOrder, or "-") or "extra"; any
                // other type leaves it hidden.
                articleContent.medium?.medias?.firstOrNull()?.let { media ->
                    videoView.findViewById<RepTextView>(R.id.title).text = media.title
                    videoView.findViewById<RepTextView>(R.id.description).text = media.description
                    videoView.findViewById<RepTextView>(R.id.subtitle).visibility = View.GONE
                    media.contentType?.let { type ->
                        if (type == "episode") {
                            videoView.findViewById<RepTextView>(R.id.subtitle).text =
                                context.getResources().getString(R.string.episode_label, articleContent.season?.contentOrder?.toString() ?: "-")
                            videoView.findViewById<RepTextView>(R.id.subtitle).visibility = View.VISIBLE
                        }
                        if (type == "extra") {
                            videoView.findViewById<RepTextView>(R.id.subtitle).text =
                                context.resources.getString(R.string.extras_label)
                            videoView.findViewById<RepTextView>(R.id.subtitle).visibility = View.VISIBLE
                        }
                    }
                }

                // A missing season or seasonOrder shows "-".
                videoView.findViewById<RepTextView>(R.id.seasons).text = articleContent.season?.seasonOrder?.toString() ?: "-"
                videoView.findViewById<RepTextView>(R.id.date).text = VideoSerieContentComposerUtils.formatDate.format(articleContent.dateIso)
                // Genre prefers the tag value, then the home category genre, then "-".
                videoView.findViewById<RepTextView>(R.id.genre).text = articleContent.tag?.value ?: articleContent.homeCategory?.genre ?: "-"
                articleContent.tag?.value

                val mediaContent = videoView.findViewById<View>(R.id.picture)
                mediaContent.findViewById<ImageView>(R.id.videoImage).layoutParams.height = PlayerManager.getInstance().EXPANDED_HEIGHT

                // With no thumbnail URL the whole video container is hidden, so its click handler
                // further down can't be reached.
                if (!TextUtils.isEmpty(articleContent.imageUrlForVideoThump)){


                    videoView.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.VISIBLE
                    RepApplication.glideApp
                        .load(articleContent.imageUrlForVideoThump)
                        .into(mediaContent.findViewById(R.id.videoImage))
                }else{
                    videoView.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.GONE
                }


                videoView.findViewById<RelativeLayout>(R.id.videoContainer).setOnClickListener {
                    // A null user or a null authorization counts as not logged in and leads to the
                    // subscribe dialog.
                    var isLogged = RepApplication.instance.loggedInUser?.authorization ?: false
                    if (isLogged) {
                        val holder = videoView.findViewById<View>(R.id.picture)
                        // Tapping makes this view the followed one again, so scroll tracking
                        // resumes after it was dropped.
                        realContentVideo = holder
                        var isAudio = articleContent.checkIsAudio()
                        // For audio the title is stripped of HTML before use. The player is set to
                        // minimized REP audio and started only when context is a
                        // BaseMultimediaActivity; in any other context the tap starts nothing.
                        if (isAudio) {
                            val audioItem = BasePlayerItem()
                            audioItem.setTitle(Html.fromHtml(articleContent.title).toString())
                            audioItem.setSource(articleContent.videoUrlForArticle)
                            audioItem.setThumb(articleContent.imageUrlForArticle)
                            audioItem.setArticleUrl(originalUrl)
                            audioItem.setTrackingItem(
                                NielsenUtils.convertDetailToVideoItem(articleContent),
                                null
                            )
                            if (context is BaseMultimediaActivity) {
                               PlayerManager.getInstance()
                                    .setSize(PlayerSize.MINIMIZED)
                                    .setStyle(PlayerStyle.REP)
                                    .setMode(PlayerMode.AUDIO, false)
                                    .setArticleContent(originalUrl, audioItem.getTitle())
                                    .setImageUrl(audioItem.getThumb())
                                    .attach()

                                (context as BaseMultimediaActivity).playPlayer(audioItem)
                            }
                        } else {
                            // Video path: the title comes from the title label filled above from
                            // the first media. After the player shows, a scroll check runs once,
                            // delayed by the player's waitAfterAudio plus 100 ms.
                            PlayerManager.getInstance()
                                .setArticleContent(
                                    originalUrl,
                                    videoView.findViewById<RepTextView>(R.id.title).text.toString()
                                )
                                .showVideoPlayer(
                                    NielsenUtils.convertDetailToVideoItem(articleContent),
                                    articleContent.videoUrlForArticle,
                                    GoogleMobileAdv.Sections.video.name,
                                    false,
                                    trackingService?.trackingPageType
                                ) { _ ->
                                    Handler().postDelayed({
                                        if (realContentVideo != null) {
                                            var scrollContainer = root.findViewById<NestedScrollView>(R.id.scrollContainer)
                                            realContentVideo = checkVideoScroll(scrollContainer, realContentVideo!!)
                                        }
                                    }, PlayerManager.getInstance().waitAfterAudio + 100)
                                }
                            PlayerManager.getInstance().checkVideoPlaying(articleContent.videoUrlForArticle)


                        }
                    } else {
                        // Without a paywall feedUrl in the remote config, no dialog appears. The
                        // URL gets the user's auth params before the dialog is built, and
                        // lastActionEvent is set to app_audio for both audio and video items.
                        PreferencesManager.getRemoteConfig(context) {
                            val subscribeUrl = it.paywallService?.feedUrl
                            if (null != subscribeUrl) {

                                val enterUrl = AuthInterceptor.replaceAuthParamsInUrl(context, subscribeUrl, RepApplication.instance.loggedInUser)
                                RepApplication.instance.lastActionEvent = ActionEvent.app_audio
                                // Not cancelable, so only the two buttons close it. The positive
                                // button opens enterUrl, the negative one just dismisses.
                                val dialog = AlertDialog.Builder(context, R.style.RitDialogTheme)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.subscribe_request_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.enter) { d, i ->
                                        ContentResolverUtils.resolveContentUrl(context, null, enterUrl)
                                    }
                                    .setNegativeButton(R.string.non_ora) { d, i ->
                                        d.dismiss()
                                    }.create()
                                dialog.show()
                            }
                        }
                    }

                }

                // The detail view is added to articleContainer only after all its labels and
                // listeners are set.
                root.findViewById<LinearLayout>(R.id.articleContainer).addView(videoView)


                // If this item's video is already playing when the screen is built, a single
                // scroll check runs 100 ms later on the picture view followed since it was set
                // above.
                if (PlayerManager.getInstance().checkVideoPlaying(articleContent.videoUrlForArticle)) {    // Recupero la scroll view del canvas rep se presente

                    Handler().postDelayed({
                        if (realContentVideo != null) {
                            var scrollContainer = root.findViewById<NestedScrollView>(R.id.scrollContainer)
                            realContentVideo = checkVideoScroll(scrollContainer, realContentVideo!!)
                        }
                    }, 100)
                }

            }
        }

        /**
         * getLocalVisibleRect overwrites the bounds filled by getHitRect with the view's own
         * visible rectangle. The result is true when any part of the view is on screen inside its
         * parents' clipping, and false when it is scrolled fully out.
         */
        fun isViewVisible(scrollView: NestedScrollView, view: View): Boolean {
            var scrollBounds = Rect()
            scrollView.getHitRect(scrollBounds)
            if (view.getLocalVisibleRect(scrollBounds)) {
                return true
            } else {
                return false
            }
        }


        /**
         * Tests the thumbContainer inside the given view, not the view itself. When it is fully
         * out of sight, the player moves to the DETAIL position and null is returned, so callers
         * stop following. Otherwise the view keeps being followed and its top y on screen goes to
         * scrollTop: a view whose top is at 340 px sends 340, and a view half scrolled above the
         * screen edge sends a negative value.
         */
        fun checkVideoScroll(scrollView: NestedScrollView, selectedVideoContent: View): View? {
            var realContentVideo: View? = selectedVideoContent
            if (!isViewVisible(scrollView, selectedVideoContent.findViewById(R.id.thumbContainer))) {
                PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.DETAIL)
                realContentVideo = null
            } else {
                val positionInfo = IntArray(2)
                selectedVideoContent.getLocationOnScreen(positionInfo)
                val v1top = positionInfo[1]
                PlayerManager.getInstance().scrollTop(v1top)
            }
            return realContentVideo
        }

        /**
         * Used by the goToSerie button to turn an episode URL into its series URL. The `*` lets it
         * also match "episodio-" with no number after it.
         */
        const val EPISODE_REGEX = "episodio-[0-9]*"

    }


}
