package it.calrenex.rep.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.ArticleFragment
import it.calrenex.rep.ui.fragment.AudioVideoDetailFragment
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.ui.fragment.WebPageFragment

/**
 * Routes a content URL or an [Article] to the screen that shows it, always inside a DetailActivity.
 */
class ContentResolverUtils {
    companion object {
        /**
         * Audio playlist, e.g. ".../audiovideo/audioarticoli/2024/05/01/": a name of letters,
         * optionally followed by the day.
         */
        const val SERIEAUDIO_REGEX = """audiovideo/[a-z]+/([0-9]{4}/[0-9]{2}/[0-9]{2}/?)?(\?|$)"""

        /**
         * Single episode, e.g. ".../audiovideo/serie-tv-123/stagione-2/episodio-45/".
         */
        const val SINGLEVIDEO_REGEX = """audiovideo/.*episodio-[0-9]+"""

        /**
         * Video series, e.g. ".../audiovideo/serie-tv-123/": the category ends with "-" and its id.
         */
        const val SERIEVIDEO_REGEX = """audiovideo/[^/?]+-[0-9]+/"""

        /**
         * Strings that mark a URL as the app's own content, opened in ArticleFragment.
         */
        private val CONTENT_URL_MARKERS = listOf("calrenex.it", "content.json", "/pwa/")

        /**
         * Opens the screen for [url]. [from] is passed on as "from_key" for tracking.
         */
        @JvmOverloads
        fun resolveContentUrl(context: Context, service: Service?, url: String, from: WebTrekkUtils.FromOrigin? = null) {
            startIntent(context, resolveIntentFromUrl(context, service, url), from)
        }

        /**
         * Opens the screen for the article, which is handed to the fragment as it is.
         */
        fun resolveContentUrl(context: Context, service: Service?, article: Article, from: WebTrekkUtils.FromOrigin? = null) {
            startIntent(context, resolveIntent(context, service, article.href ?: "", article), from)
        }

        /**
         * Builds the intent for [url] without starting it.
         */
        fun resolveIntentFromUrl(context: Context, service: Service?, url: String): Intent? {
            return resolveIntent(context, service, url, ArticleComposerUtils.createUrlArticle(url))
        }

        /**
         * Shows [url] in a web page in a new DetailActivity, so the calling screen may finish.
         */
        fun openContentInWebView(context: Context, url: String) {
            startIntent(context, webPageIntent(context, url).setFlags(0), null)
        }

        /**
         * Adds the "audiovideo/<seriesId>-<categoryId>/" segment read by AudioVideoDetailFragment
         * to the path, before any query.
         */
        fun addSerieIdAndCategoryInUrl(url: String, seriesId: String, categoryId: String): String {
            return addPathSegment(url, "audiovideo/$seriesId-$categoryId/")
        }

        /**
         * Adds the "stagione-<seasonId>/" segment to the path, before any query.
         */
        fun getSeasonIdSuffix(url: String, seasonId: String): String {
            return addPathSegment(url, "stagione-$seasonId/")
        }

        private fun addPathSegment(url: String, segment: String): String {
            val path = url.substringBefore("?")
            return path + (if (path.endsWith("/")) "" else "/") + segment + url.substring(path.length)
        }

        /**
         * Login, registration and paywall pages open in MainFragment's paywall page. Audio and
         * video pages open in AudioVideoDetailFragment, the app's content in ArticleFragment, other
         * web pages in WebPageFragment and other schemes in the app that handles them.
         */
        private fun resolveIntent(context: Context, service: Service?, url: String, article: Article): Intent? {
            val fragment = when {
                isPaywallUrl(context, url) ->
                    MainFragment.getInstance(null, MainFragment.Companion.OpenPage.Paywal, url)
                listOf(SERIEAUDIO_REGEX, SINGLEVIDEO_REGEX, SERIEVIDEO_REGEX).any { Regex(it).containsMatchIn(url) } ->
                    AudioVideoDetailFragment.getInstance(article, service)
                url.isEmpty() || CONTENT_URL_MARKERS.any { url.contains(it) } ->
                    ArticleFragment.getInstance(article, service)
                url.startsWith("http") -> return webPageIntent(context, url)
                else -> return Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            return DetailActivity.composeMainDetailsExtra(fragment, context)
        }

        /**
         * True when [url] is the page of the login, registration or paywall service, whatever
         * parameters it carries.
         */
        private fun isPaywallUrl(context: Context, url: String): Boolean {
            val remoteConfig = PreferencesManager.getRemoteConfig(context)
            return listOfNotNull(remoteConfig.loginService, remoteConfig.registrazioneService, remoteConfig.paywallService)
                .mapNotNull { it.feedUrl?.substringBefore("?") }
                .any { it.isNotEmpty() && url.startsWith(it) }
        }

        private fun webPageIntent(context: Context, url: String): Intent {
            val service = Service("", Service.Storyboard.WebPage, arrayOf(), 0, Service.Type.webpage, false, null, url,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null)
            return DetailActivity.composeMainDetailsExtra(WebPageFragment.getInstance(service), context)
        }

        private fun startIntent(context: Context, intent: Intent?, from: WebTrekkUtils.FromOrigin?) {
            intent?.let {
                from?.let { origin -> it.putExtra(RepApplication.FROM, origin) }
                if (context !is Activity) {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                try {
                    context.startActivity(it)
                } catch (e: ActivityNotFoundException) {
                    // No installed app handles this link
                }
            }
        }
    }
}
