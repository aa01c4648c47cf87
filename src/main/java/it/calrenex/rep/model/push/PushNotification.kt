/*
 * Holds a push payload read by Gson and turns it into the Intent that opening the push should
 * launch. Call decompressUrl first: it fills finalUrl, either by expanding a scheme-less link
 * through NetworkManager.expandUrl after prefixing BITLY, or by copying the raw link. getIntent
 * then branches on category. The news branch needs finalUrl to be set, and the paywall branch
 * replaces finalUrl with the configured paywall feed URL. A branch that yields null falls back to
 * resolving finalUrl, and each returned intent is tagged as coming from a push.
 */
package it.calrenex.rep.model.push

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.google.gson.annotations.SerializedName

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.networking.interceptor.AuthInterceptor
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.ui.activity.DetailActivity
import it.calrenex.rep.ui.fragment.MainFragment
import it.calrenex.rep.utils.ContentResolverUtils
import it.calrenex.rep.utils.Utils

import java.io.Serializable

class PushNotification : Serializable {

    data class Aps(
        @SerializedName("content-available")
        val contentAvailable: Int?
    ) : Serializable

    enum class PushCategory {
        news, link, paywall, lamiahome
    }

    val title: String? = null
    val alert: String? = null
    @SerializedName("_mediaAlt")
    val alternateTitleSD: String? = null
    val aps: Aps? = null
    val category: PushCategory? = null
    private val u: String? = null
    @SerializedName("_od")
    private val urlSF: String? = null
    @SerializedName("img")
    private val img: String? = null
    @SerializedName("_mediaUrl")
    val imageSF: String? = null
    @SerializedName("s")
    val source: String? = null

    /**
     * Prefers u over the _od value; when both are missing the result is null.
     */
    private val resolvedUrl: String?
        get()  {
            return u ?: urlSF
        }

    /**
     * Stays null until decompressUrl or the paywall branch sets it; the news branch then throws,
     * which getIntent turns into a null result.
     */
    var finalUrl: String? = null

    val image: String? get() {
        return img ?: imageSF
    }

    // A url without scheme is a bit.ly short code
    private val bitlyUrl: String?
        get() {
            return resolvedUrl?.takeIf { !it.startsWith("http") }?.let { "$BITLY$it" }
        }

    /**
     * The callback gets true only if finalUrl ends up non-empty; on the expand path it runs from
     * inside expandUrl's result callback.
     */
    fun decompressUrl(success: (Boolean) -> Unit) {
        val url = bitlyUrl
        if (url != null) {
            val networkManager = NetworkManager(RepApplication.instance)
            networkManager.expandUrl(url) { result ->
                result?.let {
                    Log.d("URL", it)
                    this.finalUrl = it
                    // Strips every "content.json" occurrence, e.g. ".../article/content.json"
                    // becomes ".../article/".
                    this.finalUrl = this.finalUrl?.replace("content.json", "")
                }
                if (result == null) {
                    if (this.resolvedUrl?.startsWith("http") == true || this.resolvedUrl == null) {
                        this.finalUrl = this.resolvedUrl
                    } else {
                        this.finalUrl = "https://" + this.resolvedUrl
                    }
                }
                success(!TextUtils.isEmpty(this.finalUrl))
            }
        } else {
            this.finalUrl = this.resolvedUrl
            return success (true)
        }
    }

    fun getIntent(context: Context): Intent? {
        var intent: Intent? = null
        try {
            // A null category builds nothing here, so the finalUrl fallback below decides the
            // result.
            intent = when (category) {
                PushCategory.news ->
                    ContentResolverUtils.resolveIntentFromUrl(context, null, finalUrl!!)
                PushCategory.link -> finalUrl?.let { url ->
                    var pushFinalUrl = url
                    source?.let {
                        pushFinalUrl = "$url${if (!url.contains("?")) "?" else "&"}source=$it"
                    }
                    Utils.openInDefaultBrowser(context, pushFinalUrl)
                }
                PushCategory.paywall -> {
                    // Cleared first so that, with no paywall feed configured, the fallback below
                    // also finds nothing and null is returned.
                    finalUrl = null
                    val service: Service? = PreferencesManager.getRemoteConfig(context).paywallService
                    service?.feedUrl?.let {
                        // Fills the feed URL's auth placeholders for the logged-in user before the
                        // source parameter is added.
                        val paywallUrl = AuthInterceptor.replaceAuthParamsInUrl(context, it, RepApplication.instance.loggedInUser)
                        finalUrl = source?.let { source ->
                            "$paywallUrl${if (!paywallUrl.contains("?")) "?" else "&"}source=$source"
                        } ?: paywallUrl
                    }
                    finalUrl?.let {
                        ContentResolverUtils.resolveIntentFromUrl(context, null, it)
                    }
                }
                PushCategory.lamiahome -> goToSection(context, MainFragment.Companion.Face.Rep, MainFragment.Companion.OpenPage.PersonalPage)
                null -> null
            }
            // A content-available push opens no screen
            aps?.contentAvailable?.let {
                // Any contentAvailable value, including 0, discards the intent built above, but
                // paywall's change to finalUrl remains.
                return null
            }
        } catch (e: Exception) {
            // Also covers the NullPointerException from finalUrl!! in the news branch.
            return null
        }
        if (intent == null) {
            intent = finalUrl?.let { ContentResolverUtils.resolveIntentFromUrl(context, null, it) }
        }
        // Tracking reads this extra to attribute the screen open to a push.
        intent?.putExtra("from_key", WebTrekkUtils.FromOrigin.fromPush)
        return intent
    }

    companion object {
        /**
         * Read from string resources on every access.
         */
        private val BITLY: String get() = RepApplication.instance.getString(R.string.short_link_url)

        /**
         * CLEAR_TOP with SINGLE_TOP closes activities above an existing instance and delivers the
         * intent to it instead of recreating it.
         */
        fun goToSection(context: Context, face: MainFragment.Companion.Face, openPage: MainFragment.Companion.OpenPage?): Intent {
            return DetailActivity.composeMainDetailsExtra(
                    MainFragment.getInstance(
                            face.name,
                            openPage, null),
                    context).also { it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        }
    }
}
