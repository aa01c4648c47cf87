/*
 * Handles the fast-search response for an article that resolves to a video item. With no articles,
 * the content URL opens in a web view and the activity ends; with an empty asset list, the
 * activity just ends. Otherwise the first asset drives tracking setup, the floor ad and the
 * Taboola and related boxes (only when remote config exists), the video look of the fragment, the
 * detail layout and the Chromecast button and media info. Loading state and the spinner are reset
 * whenever an asset list was present.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.images.WebImage
import it.calrenex.rep.R
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.extensions.isNullOrEmpty
import it.calrenex.rep.model.newsfeed.fastsearch.Response
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.tracking.taboola.TaboolaManager
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.RelatedBoxComposerUtils
import it.calrenex.rep.utils.TaboolaBoxComposerUtils
import it.calrenex.rep.utils.ArticleComposerUtils

internal class ArticleLoadResponseLambda(
    private val contentUrl: String,
    private val articleUrl: String,
    private val activity: FragmentActivity,
    private val context: Context,
    private val view: View,
    private val fragment: ArticleFragment
) : (Response?) -> Unit {

    override fun invoke(response: Response?) {
        // No article in the response: fall back to the web view
        if (response?.articleList.isNullOrEmpty()) {
            ContentResolverUtils.openContentInWebView(context, contentUrl)
            // The activity ends right after the web view is started, and the return skips all
            // further setup.
            activity.finish()
            return
        }
        // Uses the fragment's context, so nothing is composed once the fragment is detached and
        // its context is null; a null assetList also skips everything below.
        fragment.context?.let { context ->
            response?.assetList?.let { assetList ->
                if (assetList.isEmpty()) {
                    activity.finish()
                } else {
                    fragment.remoteConfig?.let { remoteConfig ->
                        fragment.trackingService = fragment.service ?: remoteConfig.rtvService
                        fragment.trackingService!!.trackingId = articleUrl
                        fragment.trackingService!!.advertisingZone = GoogleMobileAdv.Sections.video.name
                        fragment.trackingService!!.trackingPageType = WebTrekkUtils.DetailType.VideoDetail.detail

                        // The event takes its origin from the activity cast to BaseActivity and
                        // its date from the first asset's ISO date.
                        WebTrekkUtils.trackPageOpen(
                            context,
                            fragment.trackingService,
                            WebTrekkUtils.Section.RTv,
                            (activity as BaseActivity).fromOrigin,
                            response,
                            assetList.first()?.dateIso
                        )
                        // The floor ad is built only when the config has both a page-floor unit
                        // and a Google Mobile Ads entry; its load result is ignored by the empty
                        // listener.
                        remoteConfig.config.advertisingUnits.pageFloor?.let { pageFloor ->
                            pageFloor.googleMobileAds?.let { googleMobileAds ->
                                GoogleMobileAdv.composeAdView(
                                    context,
                                    view.findViewById(R.id.advFloor),
                                    googleMobileAds,
                                    GoogleMobileAdv.Sections.video.name,
                                    true,
                                    GoogleMobileAdv.AdvLoadListener { }
                                )
                            }
                        }
                        // Both boxes need the first asset's URL; the related box also needs
                        // categoryId, which it uses as the subsection.
                        assetList.get(0).url?.let { url ->
                            TaboolaBoxComposerUtils.composeTaboolaBox(
                                context,
                                remoteConfig,
                                view.findViewById(R.id.taboolaRepTvContainer),
                                url,
                                context.getString(
                                    R.string.taboola_header_title
                                ),
                                true,
                                2,
                                TaboolaManager.SourceType.VIDEO,
                                TaboolaManager.Position.BELOW_PLAYER
                            )
                            assetList.get(0).categoryId?.let { subsection ->
                                RelatedBoxComposerUtils.composeRelatedBox(
                                    (activity as BaseActivity),
                                    remoteConfig,
                                    view.findViewById(R.id.relatedRepTvContainer),
                                    url,
                                    subsection,
                                    true,
                                    fragment.trackingService
                                )
                            }
                        }
                    }
                    // These UI changes run even without remote config, switching the fragment to
                    // the RepTv face and section, bar colour and tab icon.
                    fragment.face = MainFragment.Companion.Face.RepTv
                    fragment.inSection = WebTrekkUtils.Section.RTv
                    fragment.setColorBar(ContextCompat.getColor(context, R.color.rtv_bar))
                    view.findViewById<ImageView>(R.id.buttonAccountMain).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.buttonAccountMain)
                        .setImageResource(R.drawable.tab_reptv_sel)
                    ArticleComposerUtils.composeRepTvDetail(
                        context,
                        view,
                        assetList.get(0),
                        fragment.trackingService
                    )
                    fragment.updateTitle(assetList.get(0).categoryTitle)
                    //Chromecast Lancia Network Support
                    assetList.get(0)?.let { asset ->
                        val mediaRouter: MediaRouter = MediaRouter.getInstance(context)
                        val selector: MediaRouteSelector = MediaRouteSelector.Builder()
                            .addControlCategory(
                                CastMediaControlIntent
                                    .categoryForCast("CC1AD845")
                            )
                            .build()
                        fragment.view!!.findViewById<MediaRouteButton>(R.id.mediaRouteButton)
                            .routeSelector = selector
                        // The button is visible only if a matching route is available when this
                        // runs; otherwise it is GONE and takes no space.
                        view.findViewById<MediaRouteButton>(R.id.mediaRouteButton)
                            .visibility =
                            if (mediaRouter.isRouteAvailable(selector, MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH)) View.VISIBLE else View.GONE

                        // Only DetailActivity shows the introductory overlay and stores media info
                        // for casting, so both steps are skipped for other activities.
                        if (activity is DetailActivity) {
                            (activity as DetailActivity).showIntroductoryOverlay(
                                view.findViewById(
                                    R.id.mediaRouteButton
                                )
                            )
                        }
                        CastButtonFactory.setUpMediaRouteButton(
                            context,
                            view.findViewById(R.id.mediaRouteButton)
                        )
                        // The metadata carries the asset's title, abstract as subtitle, and
                        // article image, so a Cast receiver can display them.
                        val movieMetadata =
                            MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
                        movieMetadata.putString(MediaMetadata.KEY_TITLE, asset.title)
                        movieMetadata.putString(
                            MediaMetadata.KEY_SUBTITLE,
                            asset.abstractText
                        )
                        movieMetadata.addImage(
                            WebImage(
                                Uri.parse(asset.imageUrlForArticle)
                            )
                        )

                        val mediaInfo: MediaInfo =
                            MediaInfo.Builder(asset.videoUrlForArticle)
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                .setContentType("videos/mp4")
                                .setMetadata(movieMetadata)
                                .setStreamDuration((asset.secondsDuration * 1000).toLong())
                                .build()

                        activity?.let {
                            if (it is DetailActivity)
                                it.chromeCastMediaInfo = mediaInfo
                        }
                    }

                }
                // This runs after both branches, so the spinner is hidden even when the activity
                // was finished for an empty asset list.
                fragment.loadingContent = false
                view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            }
        }
    }
}
