/*
 * Shows the detail page for an audio or video item opened from an article. It reads the Article
 * and an optional Service from the fragment arguments and loads the remote config, then waits
 * briefly and matches the article's content URL against three patterns: audio series, single video
 * and video series. Video items first fetch a search feed, whose URL is built from the remote
 * config and from ids that the get* helpers cut out of the content URL. The Service then receives
 * tracking fields, the page open is reported, and a composer helper fills the layout's containers.
 * Login and paywall-close callbacks are registered in onCreateView and cleared in onDestroyView,
 * and both call loadContents again; the loadingContent flag keeps those reloads from overlapping.
 */
package it.calrenex.rep.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.activity.BasePaywallActivity
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.utils.AudioSerieContentComposerUtils
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.Utils
import it.calrenex.rep.utils.VideoSingleContentComposerUtils
import it.calrenex.rep.utils.VideoSerieContentComposerUtils

import kotlinx.android.synthetic.main.fragment_article.view.*

class AudioVideoDetailFragment : BaseFragment() {
    var articleContent: Content? = null
    var article: Article? = null
    var interstitialShown: Boolean = false
    // Set at the start of loadContents and cleared at its end; both listeners check it before
    // reloading.
    var loadingContent: Boolean = false
    // Filled asynchronously by PreferencesManager.getRemoteConfig; loadContents reads its
    // fastSearchUrl when it builds the feed URLs.
    var remoteConfig: RemoteConfig? = null

    // Left empty here; for the video paths, the page open is tracked inside loadContents once the
    // feed arrives, through WebTrekkUtils.trackPageOpen.
    override fun trackWithWebtrekk() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_article, null)

        // Both keys are written by getInstance; the service key is present only when a non-null
        // Service was passed.
        arguments?.let { bundle ->
            if (bundle.containsKey(ARTICLE_KEY)) {
                article = bundle.getSerializable(ARTICLE_KEY) as Article
            }

            if (bundle.containsKey(SERVICE_KEY)) {
                service = bundle.getSerializable(SERVICE_KEY) as Service
            }
        }

        context?.let { context ->
            PreferencesManager.getRemoteConfig(context) {
                remoteConfig = it
            }
        }

        view.buttonAccountMain.visibility = View.VISIBLE
        view.buttonRepMain.visibility = View.INVISIBLE

        // The application holds a single loginListener slot, so this fragment's listener replaces
        // whatever was there until onDestroyView sets it to null.
        RepApplication.instance.loginListener = loginListener

        activity?.let {
            if (it is BasePaywallActivity) {
                it.articlePaywallListener = paywallCloseListener
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handler() with no looper posts to the current thread's looper, so loadContents runs on
        // the same thread 500 ms after the view exists.
        Handler().postDelayed({
            loadContents()
        }, 500)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing both callbacks stops the application and the activity from calling loadContents
        // after the views are destroyed.
        RepApplication.instance.loginListener = null

        activity?.let {
            if (it is BasePaywallActivity) {
                it.articlePaywallListener = null
            }
        }
    }

    fun loadContents() {
        if (!loadingContent) {
            loadingContent = true

            // Nothing below runs without a view, including the reset of loadingContent at the end
            // of this block.
            view?.let { view ->
                view.progress.visibility = View.VISIBLE

                // Emptying all four containers first means a reload from a listener rebuilds the
                // page instead of appending to it.
                view.teaserContainer.removeAllViews()
                view.headerConteiner.removeAllViews()
                view.articleContainer.removeAllViews()
                view.optionsContainer.removeAllViews()

                context?.let { context ->
                    activity?.let { activity ->
                        article?.contentUrl?.let contents@{ contentUrl ->
                            val episodeId = getEpisodeId(contentUrl)
                            val seasonId = getSeasonId(contentUrl)
                            getSeriesId(contentUrl)
                            val category = getCategoryId(contentUrl)
                            val domain = getDomain(contentUrl)

                            Regex(ContentResolverUtils.SERIEAUDIO_REGEX).find(contentUrl)?.let {
                                if (!TextUtils.isEmpty(it.value)) {
                                    // The toolbar logo shows until the composer reports a
                                    // non-empty title; then -1 replaces it.
                                    setHeaderLogo(R.drawable.toolbar_rep_ext)
                                    updateTitle("")
                                    inSection = WebTrekkUtils.Section.Rep
                                    service?.let {
                                        it.trackingPageType = WebTrekkUtils.DetailType.SerieAudio.detail
                                    }

                                    AudioSerieContentComposerUtils.composeAudioDetail(activity, view, contentUrl, false, service) { title ->
                                        if (!TextUtils.isEmpty(title)) {
                                            setHeaderLogo(-1)
                                        }

                                        updateTitle(title)
                                    }

                                    return@contents
                                }
                            }

                            Regex(ContentResolverUtils.SINGLEVIDEO_REGEX).find(contentUrl)?.let {
                                if (!TextUtils.isEmpty(it.value)) {
                                    // Example: domain "rep" and episode id "123" give
                                    // fastSearchUrl + "?domain=rep&id=123".
                                    val url = "${remoteConfig?.config?.fastSearchUrl}?domain=$domain&id=$episodeId"

                                    service?.let {
                                        // The content URL is the initial tracking id; if the
                                        // feed's first asset has a media URL, that URL replaces
                                        // it.
                                        it.trackingId = contentUrl
                                    }

                                    NetworkManager(context).getFastSearchFeed(url) { feed ->
                                        feed?.let {
                                            service?.let {
                                                it.trackingPageType = WebTrekkUtils.DetailType.VideoDetail.detail
                                            }

                                            // Page type stays VideoDetail unless the first asset
                                            // reports itself as audio, in which case AudioDetail
                                            // overwrites it.
                                            if (feed.assetList.isNotEmpty()) {
                                                feed.assetList.get(0).medium?.medias?.firstOrNull()?.url?.let { url ->
                                                    service?.let {
                                                        it.trackingId = url
                                                    }
                                                }

                                                if (feed.assetList.get(0).checkIsAudio()) {
                                                    service?.let {
                                                        it.trackingPageType = WebTrekkUtils.DetailType.AudioDetail.detail
                                                    }
                                                }
                                            }

                                            if (domain == "rep") {
                                                // also stores the chosen section in inSection and
                                                // still passes it on: "rep" selects Rep, and any
                                                // other domain selects RTv.
                                                WebTrekkUtils.trackPageOpen(context, service, WebTrekkUtils.Section.Rep.also { inSection = it }, (activity as BaseActivity).fromOrigin, feed)
                                            } else {
                                                WebTrekkUtils.trackPageOpen(context, service, WebTrekkUtils.Section.RTv.also { inSection = it }, (activity as BaseActivity).fromOrigin, feed)
                                            }

                                            (activity as BaseActivity).resetFromOrigin()

                                            if (feed.assetList.isNotEmpty()) {
                                                updateTitle(Utils.convertToCamelCase(feed.assetList.get(0).getCategoryTitle()))

                                                // The boolean passed here is true for every domain
                                                // other than "rep".
                                                VideoSingleContentComposerUtils.composeVideoDetail(context, view, contentUrl, feed.assetList.get(0), domain != "rep", service)
                                            }
                                        }
                                    }

                                    return@contents
                                }
                            }

                            Regex(ContentResolverUtils.SERIEVIDEO_REGEX).find(contentUrl)?.let {
                                if (!TextUtils.isEmpty(it.value)) {
                                    // All three feed URLs share the same cat_id, season_id and
                                    // domain. Only the cover feed is fetched here; the episode and
                                    // extra URLs are handed to the composer.
                                    val url = "${remoteConfig?.config?.fastSearchUrl}?asset_type=cover"
                                    val urlEpisodes = "${remoteConfig?.config?.fastSearchUrl}?asset_type=episode"
                                    val urlExtra = "${remoteConfig?.config?.fastSearchUrl}?asset_type=extra"
                                    val coverURL = "$url&cat_id=$category&season_id=$seasonId&domain=$domain"
                                    val episodesURL = "$urlEpisodes&cat_id=$category&season_id=$seasonId&domain=$domain"
                                    val extraURL = "$urlExtra&cat_id=$category&season_id=$seasonId&domain=$domain"

                                    service?.let {
                                        it.trackingId = contentUrl
                                    }
                                    service?.let {
                                        it.trackingPageType = WebTrekkUtils.DetailType.SerieVideo.detail
                                    }

                                    NetworkManager(context).getFastSearchFeed(coverURL) { feed ->
                                        feed?.let {
                                            val baseURL = if(domain == "rep") "https://premium.news.example/" else "https://video.news.example/"

                                            if (feed.assetList.isNotEmpty() && !TextUtils.isEmpty(feed.assetList.get(0).getCategoryPath())) {
                                                service?.let {
                                                    // The tracking id becomes the domain's base URL
                                                    // joined with the first asset's category path, and
                                                    // only when that path is non-empty.
                                                    it.trackingId = baseURL + feed.assetList.get(0).getCategoryPath()
                                                }
                                            }

                                            if (domain == "rep") {
                                                WebTrekkUtils.trackPageOpen(context, service, WebTrekkUtils.Section.Rep.also { inSection = it }, (activity as BaseActivity).fromOrigin, feed)
                                            } else {
                                                WebTrekkUtils.trackPageOpen(context, service, WebTrekkUtils.Section.RTv.also { inSection = it }, (activity as BaseActivity).fromOrigin, feed)
                                            }

                                            (activity as BaseActivity).resetFromOrigin()

                                            updateTitle(Utils.convertToCamelCase(feed.categories?.categoriesList?.firstOrNull()?.storyType))

                                            if (feed.assetList.isNotEmpty()) {
                                                VideoSerieContentComposerUtils.composeVideoDetail(context, view, contentUrl, feed.assetList.get(0), feed.categories, episodesURL, extraURL, domain != "rep", service)
                                            } else {
                                                // A series with no cover asset leaves the detail
                                                // page.
                                                activity.onBackPressed()
                                            }
                                        }
                                    }

                                    return@contents
                                }
                            }

                            // No known audio/video URL pattern matched
                            activity.onBackPressed()
                        }
                    }
                }

                // The requests above are started, so the login and paywall listeners may reload again.
                loadingContent = false
                view.progress.visibility = View.GONE
            }

        }
    }

    // The offset of 9 is the length of "episodio-". Example: ".../episodio-123/?x=1" gives
    // "123/?x=1" and then "123", cut at the first "/" and then at "?".
    fun getEpisodeId(url: String): String {
        val first = url.substring(url.indexOf("episodio-") + 9)

        return first.substringBefore("/").substringBefore("?")
    }

    // The offset of 9 is the length of "stagione-". Example: ".../stagione-2/..." gives "2". The
    // value is cut only at "/", not at "?". Without the marker, the season defaults to "1".
    fun getSeasonId(url: String): String {
        if (url.indexOf("stagione-") != -1) {
            var first = url.substring(url.indexOf("stagione-") + 9)

            if (first.indexOf("/") > -1) {
                first = first.substring(0, first.indexOf("/"))
            }

            return first
        }

        return "1"
    }

    // The offset of 7 is the length of "domain=". Example: "...?domain=rtv&id=5" gives "rtv".
    // Without the parameter, the domain defaults to "rep", the value the callers compare against.
    fun getDomain(url: String): String {
        if (url.indexOf("domain=") != -1) {
            var first = url.substring(url.indexOf("domain=") + 7)

            if (first.indexOf("&") > -1) {
                first = first.substring(0, first.indexOf("&"))
            }

            return first
        }

        return "rep"
    }

    // The offset of 11 is the length of "audiovideo/". Example:
    // ".../audiovideo/my-show-42/stagione-1" gives "my-show-42", the segment up to the next "/".
    fun getCategory(url: String): String {
        var first = url.substring(url.indexOf("audiovideo/") + 11)

        if (first.indexOf("/") > -1) {
            first = first.substring(0, first.indexOf("/"))
        }

        return first
    }

    // Takes the text after the last dash: "my-show-42" gives "42". A segment without a dash gives
    // null, which the series feed URL then embeds as cat_id=null.
    fun getCategoryId(url: String): String? {
        val category = getCategory(url)

        if (category.indexOf("-") > -1) {
            return category.split("-").last()
        }

        return null
    }

    // Takes the text before the first dash: "my-show-42" gives "my". A segment without a dash
    // gives null.
    fun getSeriesId(url: String): String? {
        val category = getCategory(url)

        if (category.indexOf("-") > -1) {
            return category.split("-")[0]
        }

        return null
    }

    companion object {
        val ARTICLE_KEY = "article_key"
        val SERVICE_KEY = "service_key"
        val DATE_FORMAT = "d MMMM yyyy"

        /**
         * A newly constructed fragment has no arguments, so the run block creates the Bundle that
         * the puts below write into.
         */
        fun getInstance(article: Article, service: Service?): Fragment {
            val fragment = AudioVideoDetailFragment()

            fragment.arguments ?: run {
                fragment.arguments = Bundle()
            }

            fragment.arguments?.putSerializable(ARTICLE_KEY, article)

            // A null service is simply not stored, so onCreateView leaves the fragment's service
            // unchanged.
            service?.let {
                fragment.arguments?.putSerializable(SERVICE_KEY, it)
            }

            return fragment
        }
    }

    var face: MainFragment.Companion.Face? = null

    // The boolean argument is ignored. The listener reloads only when no load is running and the
    // paywall view is absent or not visible, so a login does not redraw the content under an open
    // paywall.
    var loginListener: (Boolean) -> Unit = { value: Boolean ->
        if (!loadingContent) {
            if (view?.paywall == null || view?.paywall?.visibility != View.VISIBLE) {
                loadContents()
            }
        }
    }

    // The paywall is hidden first, if it is showing, so the reloaded page is not covered by it.
    // Like the login listener, it does nothing while a load is in progress.
    var paywallCloseListener: () -> Unit = {
        if (!loadingContent) {
            if (view?.paywall != null && view?.paywall?.visibility == View.VISIBLE) {
                view?.paywall?.visibility = View.GONE
            }

            loadContents()
        }
    }
}
