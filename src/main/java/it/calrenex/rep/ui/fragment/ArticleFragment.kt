package it.calrenex.rep.ui.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.NewsBlock
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.model.push.PushNotification
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.player.PlayerManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.tracking.taboola.TaboolaManager
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.activity.BasePaywallActivity
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.base.BaseFragment
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.ArticleComposerUtils
import it.calrenex.rep.utils.PaywallComposerUtils
import it.calrenex.rep.utils.TaboolaBoxComposerUtils

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * `Class | Fragment` that shows the details of the article.
 *
 */
open class ArticleFragment : BaseFragment() {

    /**
     * Keys for arguments.
     */
    companion object {
        const val ARTICLE_KEY = "article_key"

        const val SERVICE_KEY = "service_key"

        /**
         * Day without a leading zero, full month name, and four-digit year.
         */
        const val DATE_FORMAT = "d MMMM yyyy"

        /**
         * Created once, with the default locale at the time the companion is first used. Later
         * locale changes are not picked up.
         */
        val sdf = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())

        /**
         * Method for instantiate a `Class ArticleFragment`.
         *
         * @param article [Article] The article to show.
         * @param service [Service] Optional service passed to the fragment.
         *
         * @return [Fragment] Instantiated `Class ArticleFragment`.
         */
        fun getInstance(article: Article, service: Service?): Fragment {

            val fragment = ArticleFragment()

            if (fragment.arguments == null) {

                fragment.arguments = Bundle()
            }

            fragment.arguments?.run {

                putSerializable(ARTICLE_KEY, article)

                // The service key is written only when a service is given, and onCreateView reads
                // it only when the key is present.
                service?.run {

                    putSerializable(SERVICE_KEY, service)
                }
            }

            return fragment
        }
    }

    var article: Article? = null

    var articleContent: Content? = null

    var remoteConfig: RemoteConfig? = null

    var lastLoginListenerResponse: Boolean? = null

    var loadingContent = false

    var interstitialShown = false

    var face: MainFragment.Companion.Face? = null

    var trackingService: Service? = null

    /**
     * Passed to composeRitDetail as the advertising section.
     */
    var advSection: String = GoogleMobileAdv.Sections.rit.name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_article, null)

        arguments?.run {

            if (containsKey(ARTICLE_KEY)) {

                // Each argument is read only if its key is present. Otherwise the field keeps its
                // current value.
                article = getSerializable(ARTICLE_KEY) as Article
            }

            if (containsKey(SERVICE_KEY)) {

                service = getSerializable(SERVICE_KEY) as Service
            }
        }

        context?.let {

            // remoteConfig is filled by this callback. Code that runs before the callback sees
            // null and skips the Taboola, advertising and paywall steps.
            PreferencesManager.getRemoteConfig(it) { rc ->

                remoteConfig = rc

                rc.config.services
            }
        }

        // INVISIBLE keeps the space these buttons take in the layout, while hiding them.
        view.findViewById<ImageView>(R.id.buttonAccountMain).visibility = View.INVISIBLE
        view.findViewById<ImageView>(R.id.buttonRepMain).visibility = View.INVISIBLE

        RepApplication.instance.loginListener = loginListener

        if(activity is BasePaywallActivity) {
            (activity as BasePaywallActivity).articlePaywallListener = paywallCloseListener
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Loading starts 500 ms after the view is created. The Handler is bound to the looper of
        // the calling thread, which is the main thread in onViewCreated.
        Handler().postDelayed({

            loadContents()

        }, 500)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unregisters the listener so that login changes no longer reach this fragment after its
        // view is gone.
        RepApplication.instance.loginListener = null

        if(activity is BaseActivity) {
            (activity as BaseActivity).resetFromOrigin()
        }

        // Moves the player back to the listing position when the article view goes away.
        PlayerManager.getInstance().changePosition(PlayerManager.PlayerPosition.LISTING)

        // Clears the listener registered in onCreateView, which is the counterpart of that call.
        if(activity is BasePaywallActivity) {
            (activity as BasePaywallActivity).articlePaywallListener = null
        }
    }

    /**
     * Method to trigger `onLogin` unlocking the loading of its contents.
     */
    var loginListener: (Boolean) -> Unit = { login ->

        if (!loadingContent && login != lastLoginListenerResponse) {

            lastLoginListenerResponse = login

            // While the paywall is showing, a login change does not reload. The paywall close path
            // (paywallCloseListener) reloads instead.
            if (view?.findViewById<RelativeLayout>(R.id.paywall)?.visibility != View.VISIBLE) {

                loadContents()
            }
        }
    }

    /**
     * Method that's invoked when the paywall is closed.
     */
    var paywallCloseListener: () -> Unit = {

        if(!loadingContent) {

            // The paywall is hidden before reloading so that completeRepArticle and the other
            // complete methods start from a hidden paywall. They show it again only if the content
            // is still not open.
            if (view?.findViewById<RelativeLayout>(R.id.paywall)?.visibility == View.VISIBLE) {
                view?.findViewById<RelativeLayout>(R.id.paywall)?.visibility = View.GONE
            }
            loadContents()
        }
    }

    fun loadContents() {

        if (!loadingContent) {

            // Set before any request starts and cleared only inside completeRitFotoArticle,
            // completeRitArticle, completeRepArticle and ArticleLoadResponseLambda, so loginListener,
            // paywallCloseListener and repeated calls do nothing while a load is in flight.
            loadingContent = true

            // All four containers are emptied before each load, so a reload does not append to
            // content that is already shown.
            view?.let { view ->

                view.findViewById<LinearLayout>(R.id.teaserContainer).removeAllViews()
                view.findViewById<LinearLayout>(R.id.headerConteiner).removeAllViews()
                view.findViewById<LinearLayout>(R.id.articleContainer).removeAllViews()
                view.findViewById<LinearLayout>(R.id.optionsContainer).removeAllViews()

                context?.let { context ->

                    activity?.let { activity ->

                        article?.let { article ->

                            val index = article.href

                            // Reptv blocks and videos are loaded through the fast-search feed.
                            // Every other article type is loaded directly with getArticleContent.
                            if (article.type == NewsBlock.NewsBlockType.blockStyleReptv || article.isVideo) {

                                article.contentUrl?.let { contentUrl ->

                                    view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

                                    view.findViewById<RepTextView>(R.id.titleHeaderMain)?.text = ""

                                    NetworkManager(context).getFastSearchFeed(contentUrl, ArticleLoadResponseLambda(contentUrl, index!!, activity, context, view, this@ArticleFragment))
                                }
                            } else {

                                article.contentUrl?.let { contentUrl ->

                                    view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

                                    NetworkManager(context).getArticleContent(contentUrl, ArticleContentLambda(contentUrl, index!!, activity, context, view, this@ArticleFragment))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Method that completes the loading of a RIT photo gallery article: composes the gallery detail when the article is open, the paywall otherwise.
     *
     * @param view [View] The current `Class View` for access to children components.
     * @param contentUrl [String] Url for contents of article.
     * @param isOpen [Boolean] Boolean for know if the article is open or not.
     */
    internal fun completeRitFotoArticle(view: View, contentUrl: String?, isOpen: Boolean) {

        context?.let { context ->

            loadingContent = false

            // Hide ProgressBar.
            view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

            if (isOpen) {

                remoteConfig?.let { rc ->

                    articleContent?.href?.let { href ->

                        TaboolaBoxComposerUtils.composeTaboolaBox(context, rc, view.findViewById<LinearLayout>(R.id.taboolaContainer) as ViewGroup, href, context.getString(R.string.taboola_header_title_article), 4, TaboolaManager.SourceType.PHOTO, TaboolaManager.Position.BELOW_ARTICLE)
                    }
                }

                // face is set to Rit only after a Rit photo article loads. showUserMenu relies on
                // face to pick the section to open.
                face = MainFragment.Companion.Face.Rit

                // Tracking
                inSection = WebTrekkUtils.Section.Rit

                WebTrekkUtils.trackPageOpen(context, trackingService, WebTrekkUtils.Section.Rit, (activity as BaseActivity).fromOrigin, null, articleContent?.createdDate, articleContent?.tags)

                // Compose gallery detail
                ArticleComposerUtils.composeRitGalleryDetail(context, view, articleContent, trackingService)
            } else {

                // When the remote config has no paywall feed URL, or the content has no href, the
                // paywall container is shown but nothing is loaded into it.
                view.findViewById<RelativeLayout>(R.id.paywall).visibility = View.VISIBLE

                remoteConfig?.paywallService?.feedUrl?.let { paywallFeedUrl ->

                    articleContent?.href?.let { articleUrl ->

                        showPaywallForArticle(context, view, paywallFeedUrl, articleUrl)
                    }
                }
            }
        }
    }

    /**
     * Method that completes the loading of a RIT article: composes the detail and the Taboola box when the article is open, the paywall otherwise.
     *
     * @param view [View] The current `Class View` for access to children components.
     * @param contentUrl [String] Url for contents of article.
     * @param fotoEmbeds [Int] Size of fotoEmbeds for know if the RIT article has photogallery.
     * @param videoEmbeds [Int] Size of videoEmbeds for know if the RIT article has video.
     * @param isOpen [Boolean] Boolean for know if the RIT article is open or not.
     */
    internal fun completeRitArticle(view: View?, contentUrl: String?, fotoEmbeds: Int, videoEmbeds: Int, isOpen: Boolean) {

        view?.let { view ->

            context?.let { context ->

                loadingContent = false

                // Hide ProgressBar.
                view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

                // The advertising zone is switched to rit before composing, and completeRepArticle
                // switches it to rep. Whichever complete method runs last decides the zone.
                trackingService?.advertisingZone = GoogleMobileAdv.Sections.rit.name

                /**
                 * If no error occurs we have to check if the article is Open or not.
                 * This check is fundamental for the following `if-then-else` branches.
                 */
                if (isOpen) {

                    // Last count of visible photo embeds, kept by the photo-embed tracking callback.
                    val composedItems = Ref.IntRef()

                    /**
                     * If page is open compose the detail and apply the callbacks.
                     * Compose detail and pass all necessary data (AdvSection, Tracking service, article content).
                     */
                    ArticleComposerUtils.composeRitDetail(context, view, articleContent, advSection, trackingService,
                            RitArticlePhotoEmbedsCallback(composedItems, context, view, this, isOpen, fotoEmbeds, videoEmbeds))

                    remoteConfig?.let { rc ->

                        articleContent?.href?.let { href ->

                            TaboolaBoxComposerUtils.composeTaboolaBox(context, rc, view.findViewById<LinearLayout>(R.id.taboolaContainer) as ViewGroup, href, context.getString(R.string.taboola_header_title_article), 4, TaboolaManager.SourceType.TEXT, TaboolaManager.Position.BELOW_ARTICLE)
                        }
                    }

                } else {

                    view.findViewById<RelativeLayout>(R.id.paywall).visibility = View.VISIBLE

                    remoteConfig?.paywallService?.feedUrl?.let { paywallFeedUrl ->

                        articleContent?.href?.let { articleUrl ->

                            showPaywallForArticle(context, view, paywallFeedUrl, articleUrl)
                        }
                    }
                }
            }
        }
    }

    /**
     * Method that completes the loading of a Rep article: composes advertising, audio content, tracking and detail when the article is open, the paywall otherwise.
     *
     * @param view [View] The current `Class View` for access to children components.
     * @param contentUrl [String] Url for contents of article.
     * @param isOpen [Boolean] Boolean for know if the article is open or not.
     */
    internal fun completeRepArticle(view: View?, contentUrl: String?, isOpen: Boolean) {

        view?.let { view ->

            context?.let { context ->

                loadingContent = false

                // Sets the rep zone before any advertising or tracking happens below.
                trackingService?.advertisingZone = GoogleMobileAdv.Sections.rep.name

                /**
                 * If no error occurs we have to check if the article is Open or not.
                 * This check is fundamental for the following `if-then-else` branches.
                 */
                if (isOpen) {

                    // Hidden explicitly here because this path can run after the paywall has been
                    // shown.
                    view.findViewById<RelativeLayout>(R.id.paywall).visibility = View.GONE

                    /* Advertising */
                    remoteConfig?.let { rc ->

                        rc.config.advertisingUnits.pageMiddleRep?.let { advUnit ->

                            advUnit.googleMobileAds?.run {

                                GoogleMobileAdv.composeAdView(context, view.findViewById(R.id.advRectangle), this, GoogleMobileAdv.Sections.rep.name, true, GoogleMobileAdv.AdvLoadListener { })
                            }
                        }
                    }

                    /* audio content */
                    articleContent?.media?.let { media ->

                        for (mediaItem in media) {

                            // TextUtils.isEmpty is true for null, so a null mimeType never reaches
                            // startsWith. Only the first item whose mimeType starts with "audio"
                            // is set up.
                            if (!TextUtils.isEmpty(mediaItem.mimeType) && mediaItem.mimeType?.startsWith("audio")!!) {

                                setupAudioContent(contentUrl, mediaItem, articleContent?.imageUrl, trackingService)
                                break
                            }
                        }
                    }

                    // Tracking
                    WebTrekkUtils.trackPageOpen(context, trackingService, WebTrekkUtils.Section.Rep, (activity as BaseActivity).fromOrigin, null, articleContent?.createdDate, articleContent?.tags)

                    val composedItems = Ref.IntRef()

                    // Compose detail and pass all necessary data (Tracking service, article content).
                    ArticleComposerUtils.composeRepDetail(context, view, articleContent, trackingService,
                            RepArticlePhotoEmbedsCallback(composedItems, context, view, this, isOpen, contentUrl))

                    // Hide ProgressBar.
                    view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                } else {

                    // The progress bar is left as it is and passed to composePaywall.
                    view.findViewById<RelativeLayout>(R.id.paywall).visibility = View.VISIBLE

                    remoteConfig?.paywallService?.feedUrl?.let { paywallFeedUrl ->

                        articleContent?.href?.let { articleUrl ->

                            showPaywallForArticle(context, view, paywallFeedUrl, articleUrl)
                        }
                    }
                }
            }
        }
    }

    /**
     * Method that shows the paywall for  the current article.
     *
     * @param view [View] The current `Class View` for access to children components.
     * @param paywallUrl [String] Url for url for access at web page paywall.
     * @param articleUrl [String] Url for article.
     */
    private fun showPaywallForArticle(context: Context, view: View, paywallUrl: String, articleUrl: String?) {

        // Auth parameters are substituted into the paywall URL before articleURL is appended, so
        // the appended value is never passed through that substitution.
        AuthInterceptor.replaceAuthParamsInUrl(context, paywallUrl, RepApplication.instance.loggedInUser).let{ parsedPaywallUrl ->

            articleUrl?.let { articleUrl ->

                val articleContentUrl = NetworkManager.getArticleContentUrl(articleUrl)

                // The separator depends on whether the auth-processed URL already has a query:
                // "pw" becomes "pw?articleURL=...", while "pw?a=1" becomes
                // "pw?a=1&articleURL=...". URLEncoder applies form encoding, so ':' and '/' become
                // %3A and %2F and a space becomes '+'.
                val newParsedPaywallUrl = "$parsedPaywallUrl${if (parsedPaywallUrl.contains("?")) "&" else "?"}articleURL=${URLEncoder.encode(articleContentUrl, "utf-8")}"

                // The paywall is composed only when the host is a BasePaywallActivity, because the
                // listener comes from that activity.
                if(activity is BasePaywallActivity) {

                    PaywallComposerUtils.composePaywall(activity!!, view.findViewById(R.id.paywallWebview), view.findViewById(R.id.progress), newParsedPaywallUrl, (activity as BasePaywallActivity).paywallListener)
                }
            }
        }
    }

    /**
     * Method for setup audio content after loaded from server
     *
     * @param contentUrl [String] Url for contents of article.
     * @param media [NewsMedia] Media object for audio content.
     * @param imageUrl [String] Url for image cover of content.
     */
    private fun setupAudioContent(contentUrl: String?, media: NewsItem.NewsMedia, imageUrl: String?, trackingService: Service?) {

        // Audio is wired up only when the host is a DetailActivity. In any other host this method
        // does nothing.
        activity?.let { activity ->

            if(activity is DetailActivity) {

                // The article image is copied onto the media item as its thumbnail before it is
                // handed to the activity.
                media.thumb = imageUrl

                activity.hasAudioContent = true
                activity.audioContentIsPlaying = false
                activity.setAudioContent(media, trackingService?.trackingPageType)
                activity.setContentUrl(contentUrl)

                view?.run {

                    findViewById<View>(R.id.toolbar)?.run {

                        findViewById<ImageView>(R.id.buttonAudio)?.run {

                            visibility = View.VISIBLE
                        }
                    }
                }

                view?.run {

                    findViewById<View>(R.id.toolbar)?.run {

                        findViewById<ImageView>(R.id.buttonAudio)?.run {

                            // Each tap sets the same media and contentUrl on the activity again,
                            // then toggles the audio player.
                            setOnClickListener {

                                activity.setAudioContent(media, trackingService?.trackingPageType)
                                activity.setContentUrl(contentUrl)
                                ArticleAudioClickListener(activity, this@ArticleFragment, media, imageUrl, trackingService, contentUrl).onClick(it)
                            }
                        }
                    }
                }

                // Rebuilds the options menu so that it reflects hasAudioContent.
                activity.invalidateOptionsMenu()
            }
        }
    }

    override fun showUserMenu() {

        context?.let { context ->

            face?.run {

                // When face is null, nothing happens.
                startActivity(PushNotification.goToSection(context, this, null))
            }
        }
    }

    /**
     * Kept empty on purpose, because page tracking is done in the complete methods once the
     * content has loaded.
     */
    override fun trackWithWebtrekk() {

        // No tag
    }
}
