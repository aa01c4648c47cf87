/*
 * Builds the detail screen of a video series inside an already inflated root view: it sets theme
 * colours, inflates a dark or light detail layout and fills it from the article asset and the
 * first root category. Two adapters, one for episodes and one for extras, turn a tapped item into
 * an episode URL and hand it to ContentResolverUtils. Both lists are first filled from the given
 * feed URLs and then refilled whenever a season is picked from a popup. A single captured view
 * reference is shared by the scroll listener, the play-button handler and delayed tasks, so the
 * player's expanded video follows scrolling while it plays.
 */
package it.calrenex.rep.utils

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.model.newsfeed.fastsearch.RootCategories
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.NielsenUtils
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.adapter.EpisodesAdapter
import it.calrenex.rep.ui.adapter.ExtrasAdapter
import it.calrenex.rep.ui.widget.RepTextView
import java.text.SimpleDateFormat
import java.util.Locale

class VideoSerieContentComposerUtils {

    /**
     * Everything lives in the companion, so callers use the class without creating an instance and
     * share one regex and one date formatter.
     */
    companion object {
        /**
         * Matches "season_id=" followed by one or more digits, so a season picked in the popup can
         * be swapped into a feed URL; "a?season_id=12&b=1" with season 7 becomes
         * "a?season_id=7&b=1", and a URL without that parameter comes back unchanged.
         */
        val SEASON_REGEX = Regex("season_id=[0-9]{1,}")

        /**
         * Mutates root in place and starts asynchronous feed requests, so adapter contents arrive
         * after the method returns; the whole detail layout is built only when articleContent is
         * non-null, but both feeds are requested in either case.
         */
        fun composeVideoDetail(context: Context,
                               root: View,
                               originalUrl: String,
                               articleContent: Asset?,
                               categories: RootCategories?,
                               episodesUrl: String?,
                               extraUrl: String?,
                               darkTheme: Boolean,
                               trackingService: Service?) {

            val nonNullBaseUrl = originalUrl.substringBefore("?").let { it + (if (it.endsWith("/")) "" else "/") }

            // Only the first category's detail is read; genre, season count, title, description
            // and the season list all come from it, with "-" or empty text when it is missing.
            val detailItem = categories?.categoriesList?.firstOrNull()?.categoryDetail

            // Menu Container
            root.setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.reptv_back_color else R.color.white))
            root.findViewById<LinearLayout>(R.id.container).setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.reptv_back_color else R.color.white))

            // Article Container
            root.findViewById<LinearLayout>(R.id.articleContainer).setBackgroundColor(ContextCompat.getColor(context, if (darkTheme) R.color.reptv_back_color else R.color.white))
            // The header container is emptied each time the detail is composed, so header views
            // from an earlier call are removed.
            root.findViewById<LinearLayout>(R.id.headerConteiner).removeAllViews()

            val episodesAdapter = EpisodesAdapter(context, darkTheme) { _, selectedEpisode ->
                val url = nonNullBaseUrl + "episodio-" + selectedEpisode.id + originalUrl.substring(originalUrl.substringBefore("?").length)
                ContentResolverUtils.resolveContentUrl(context, trackingService, url)
            }

            // Extras are opened with the same episode URL pattern as regular episodes.
            val extrasAdapter = ExtrasAdapter(context, darkTheme) { _, selectedEpisode ->
                val url = nonNullBaseUrl + "episodio-" + selectedEpisode.id + originalUrl.substring(originalUrl.substringBefore("?").length)
                ContentResolverUtils.resolveContentUrl(context, trackingService, url)
            }

            if (articleContent != null) {
                // Dark theme and light theme use different layouts, so every view id looked up
                // below must exist in both.
                val contentLayout = LayoutInflater.from(context).inflate(if (darkTheme) R.layout.audiovideo_videoserie_detail else R.layout.audiovideo_videoserie_rep_detail, null)

                // Appends category path, category id and season order to the tracking id of the
                // remote-config service chosen by theme, e.g. "video" with path "serie", id 5 and
                // order 2 becomes "video/serie-5/stagione-2".
                PreferencesManager.getRemoteConfig(context, {
                    remoteConfig ->
                    val service = if (darkTheme) remoteConfig.rtvService else remoteConfig.audioVideoService
                    service?.let {
                        it.trackingId = it.trackingId + "/" + articleContent.categoryPath + "-" + articleContent.categoryId + "/stagione-" + articleContent.season?.contentOrder
                        it.trackingPageType = WebTrekkUtils.DetailType.SerieVideo.detail
                    }
                })

                // Shared by the scroll listener, the play click and the delayed tasks; each call
                // replaces it with whatever checkVideoScroll returns, and once that is null the
                // later checks skip the call.
                var videoContentView: View? = contentLayout.findViewById(R.id.picture)
                // Scroll changes matter only while the player is in VIDEO mode and its status is
                // PLAY.
                root.findViewById<NestedScrollView>(R.id.scrollContainer).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
                    if (videoContentView != null && PlayerManager.getInstance().playerMode == PlayerManager.PlayerMode.VIDEO && PlayerManager.getInstance().playerStatus == PlayerManager.PlayerStatus.PLAY) {
                        videoContentView = VideoSingleContentComposerUtils.checkVideoScroll(root.findViewById<NestedScrollView>(R.id.scrollContainer), videoContentView!!)
                    }
                }
                )

                // Setup video thumb container
                if (!TextUtils.isEmpty(articleContent.imageUrlForArticle)) {
                    // The thumbnail area starts visible only when the article has an image URL;
                    // the next block may still hide it.
                    contentLayout.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.VISIBLE
                } else {
                    contentLayout.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.GONE
                }

                // Setup video thumb
                if (contentLayout.findViewById<RelativeLayout>(R.id.videoContainer).visibility == View.VISIBLE) {
                    val videoPictureLayer = contentLayout.findViewById<View>(R.id.picture)

                    val video = videoPictureLayer.findViewById<ImageView>(R.id.videoImage)
                    video.layoutParams.height = PlayerManager.getInstance().EXPANDED_HEIGHT

                    // With at least one media the video thumbnail URL is used, otherwise the
                    // article image; an empty result hides the area again.
                    val imagePath = if (articleContent.medium?.medias?.firstOrNull() != null) articleContent.imageUrlForVideoThump else articleContent.imageUrlForArticle
                    if (!TextUtils.isEmpty(imagePath)) {
                        contentLayout.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.VISIBLE
                        RepApplication.glideApp.load(imagePath)
                                .into(videoPictureLayer.findViewById<ImageView>(R.id.videoImage))
                    } else {
                        contentLayout.findViewById<RelativeLayout>(R.id.videoContainer).visibility = View.GONE
                    }
                }

                // Setup video button
                if (articleContent.medium?.medias?.firstOrNull() != null) {
                    contentLayout.findViewById<RelativeLayout>(R.id.videoContainer).setOnClickListener({
                        videoContentView = contentLayout.findViewById(R.id.picture)

                        // The title text is read at click time, after it has been set from the
                        // category detail further down.
                        PlayerManager.getInstance().setArticleContent(originalUrl, contentLayout.findViewById<RepTextView>(R.id.title).text.toString())
                                .showVideoPlayer(NielsenUtils.convertDetailToVideoItem(articleContent), articleContent.videoUrlForArticle, GoogleMobileAdv.Sections.video.name, false, trackingService?.trackingPageType)
                        // The scroll check waits for the player's waitAfterAudio delay plus 100 ms
                        // so the video view is in place before its position is measured.
                        Handler().postDelayed({
                            if (videoContentView != null) {
                                videoContentView = VideoSingleContentComposerUtils.checkVideoScroll(root.findViewById<NestedScrollView>(R.id.scrollContainer), videoContentView!!)
                            }
                        }, PlayerManager.getInstance().waitAfterAudio + 100)

                        PlayerManager.getInstance().checkVideoPlaying(articleContent.videoUrlForArticle)
                    })
                }

                // Preselects the article's own season, or else the first season of the category
                // detail.
                val initalSeason = articleContent.season?.id ?: detailItem?.seasons?.firstOrNull()?.id

                contentLayout.findViewById<RepTextView>(R.id.genre).text = detailItem?.tags?.firstOrNull()?.value ?: "-"
                contentLayout.findViewById<RepTextView>(R.id.seasons).text = detailItem?.seasons?.size?.toString() ?: "-"
                // Renders dateIso with the shared d/M/yyyy formatter, without leading zeros on day
                // and month.
                contentLayout.findViewById<RepTextView>(R.id.date).text = formatDate.format(articleContent.dateIso)

                contentLayout.findViewById<RepTextView>(R.id.title).text = detailItem?.title

                contentLayout.findViewById<LinearLayout>(R.id.descriptionContainer)?.let {
                    it.visibility = if (TextUtils.isEmpty(detailItem?.description)) View.GONE else View.VISIBLE
                }
                contentLayout.findViewById<RepTextView>(R.id.description).text = detailItem?.description

                // The disclosure arrow shows, and the selector gets its popup listener, only when
                // there are two or more seasons; with a single season the label is still set
                // below.
                detailItem?.seasons?.let { seasons ->
                    contentLayout.findViewById<ImageView>(R.id.seasonDisclosure).visibility = if (seasons.count() > 1) {
                        contentLayout.findViewById<RepTextView>(R.id.seasonSelector).setOnClickListener { anchor ->
                            val popup = PopupMenu(context, anchor)
                            seasons.forEach {
                                // Each menu item uses the season id as item id and seasonOrder as
                                // sort order; both are forced with !!, so every season needs them
                                // non-null.
                                popup.menu.add(0, it.id!!, it.seasonOrder!!, context.getString(R.string.season_label) + " " + it.seasonOrder)
                            }
                            popup.show()

                            popup.setOnMenuItemClickListener {
                                val newSeason = it.itemId
                                // Item ids come from this same seasons list, so first() finds the
                                // chosen season.
                                val selectedSeason = seasons.filter { it.id == newSeason }.first()

                                contentLayout.findViewById<RepTextView>(R.id.seasonSelector).text = context.getString(R.string.season_label) + " " +  selectedSeason.seasonOrder

                                episodesUrl?.let {
                                    // Refetches episodes for the chosen season and replaces the
                                    // adapter items when the result is non-null; a null result
                                    // leaves the previous season's items in place.
                                    val newUrl = SEASON_REGEX.replace(episodesUrl, "season_id=" + newSeason)
                                    NetworkManager(context).getFastSearchFeed(
                                            newUrl) { result ->
                                        result?.let {
                                            episodesAdapter.items = it.assetList
                                        }
                                    }
                                }

                                extraUrl?.let {
                                    val newUrl = SEASON_REGEX.replace(extraUrl, "season_id=" + newSeason)
                                    NetworkManager(context).getFastSearchFeed(
                                            newUrl) { result ->
                                        result?.let {
                                            extrasAdapter.items = it.assetList
                                            // The empty-data placeholder is hidden when the new
                                            // season has extras, but it is not shown again here
                                            // when they are empty.
                                            if (extrasAdapter.items.isNotEmpty()) {
                                                contentLayout.findViewById<RelativeLayout>(R.id.emptyData).visibility = View.GONE
                                            }
                                        }
                                    }
                                }

                                // Returning true marks the menu click as handled.
                                return@setOnMenuItemClickListener true
                            }
                        }
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    if (seasons.count() > 0) {
                        val actualSeason = seasons.filter { it.id == initalSeason }
                        if (actualSeason.isNotEmpty()) {
                            contentLayout.findViewById<RepTextView>(R.id.seasonSelector).text = context.getString(R.string.season_label) + " " +  actualSeason.first().seasonOrder
                        }
                    }
                }

                // Colour of the unselected tab text: white in dark theme, black otherwise.
                var episodeTextColor = R.color.white
                PreferencesManager.getRemoteConfig(context, {
                    remoteConfig ->
                    remoteConfig.rtvService
                })

                if (!darkTheme) {
                    episodeTextColor = R.color.black
                }

                // Colour of the selected tab text; the two click handlers swap these colours
                // between the two tabs.
                var episodeTitleColor =  if (darkTheme) R.color.rit_bar else R.color.colorAccent

                // Episodes tab shows the episode list and hides both the extras list and its
                // container, placeholder included.
                contentLayout.findViewById<RepTextView>(R.id.episodesOption).setOnClickListener{
                    contentLayout.findViewById<RecyclerView>(R.id.episodesList).visibility = View.VISIBLE
                    contentLayout.findViewById<RecyclerView>(R.id.extrasList).visibility = View.INVISIBLE
                    contentLayout.findViewById<RelativeLayout>(R.id.extrasListContainer).visibility = View.INVISIBLE

                    contentLayout.findViewById<RepTextView>(R.id.episodesOption).setTextColor(ContextCompat.getColor(context, episodeTitleColor))
                    contentLayout.findViewById<RepTextView>(R.id.extrasOption).setTextColor(ContextCompat.getColor(context, episodeTextColor))
                }

                contentLayout.findViewById<RepTextView>(R.id.extrasOption).setOnClickListener {
                    contentLayout.findViewById<RecyclerView>(R.id.episodesList).visibility = View.INVISIBLE
                    contentLayout.findViewById<RecyclerView>(R.id.extrasList).visibility = View.VISIBLE
                    contentLayout.findViewById<RelativeLayout>(R.id.extrasListContainer).visibility = View.VISIBLE

                    // The placeholder is shown only when extras are empty at the moment the tab is
                    // chosen.
                    if (extrasAdapter.items.isEmpty()) {
                        contentLayout.findViewById<RelativeLayout>(R.id.emptyData).visibility = View.VISIBLE
                    }

                    contentLayout.findViewById<RepTextView>(R.id.episodesOption).setTextColor(ContextCompat.getColor(context, episodeTextColor))
                    contentLayout.findViewById<RepTextView>(R.id.extrasOption).setTextColor(ContextCompat.getColor(context, episodeTitleColor))
                }

                // The layout is attached to the article container before the delayed scroll check
                // below, so that check works on a view that is in the hierarchy.
                root.findViewById<LinearLayout>(R.id.articleContainer).addView(contentLayout)

                // If this article's video is already playing, the scroll position is checked once
                // after 100 ms.
                if (PlayerManager.getInstance().checkVideoPlaying(articleContent.videoUrlForArticle)) {
                    Handler().postDelayed({
                        if (videoContentView != null) {
                            videoContentView = VideoSingleContentComposerUtils.checkVideoScroll(root.findViewById<NestedScrollView>(R.id.scrollContainer), videoContentView!!)
                        }
                    }, 100)
                }

                contentLayout.findViewById<RecyclerView>(R.id.episodesList).adapter = episodesAdapter
                contentLayout.findViewById<RecyclerView>(R.id.episodesList).setHasFixedSize(true)
                // Both lists use a vertical linear layout built with the application context.
                contentLayout.findViewById<RecyclerView>(R.id.episodesList).layoutManager = LinearLayoutManager(RepApplication.instance)

                contentLayout.findViewById<RecyclerView>(R.id.extrasList).adapter = extrasAdapter
                contentLayout.findViewById<RecyclerView>(R.id.extrasList).setHasFixedSize(true)
                contentLayout.findViewById<RecyclerView>(R.id.extrasList).layoutManager = LinearLayoutManager(RepApplication.instance)

                // The extras container starts invisible, so the episodes tab is the one shown
                // first.
                contentLayout.findViewById<RelativeLayout>(R.id.extrasListContainer).visibility = View.INVISIBLE

            }

            // Initial episode load; it runs even when articleContent is null, and then it fills an
            // adapter that is attached to no list.
            episodesUrl?.let {
                NetworkManager(context).getFastSearchFeed(
                        episodesUrl) { result ->
                    result?.let {
                        episodesAdapter.items = it.assetList
                    }
                }
            }
            extraUrl?.let {
                NetworkManager(context).getFastSearchFeed(
                        extraUrl) { result ->
                    result?.let {
                        extrasAdapter.items = it.assetList
                        if (extrasAdapter.items.isNotEmpty()) {
                            // The placeholder is looked up from root with a null-safe call, so
                            // this does nothing when the detail layout was never added.
                            root.findViewById<RelativeLayout>(R.id.emptyData)?.visibility = View.GONE
                        }
                    }
                }
            }

        }

        /**
         * Italian-locale formatter shared by every call; patterns d and M print day and month
         * without leading zeros.
         */
        val formatDate = SimpleDateFormat("d/M/yyyy", Locale.ITALIAN)
    }

}
