/*
 * Turns a loaded newsfeed Content into a configured article screen. It is used as a (Content?) ->
 * Unit callback and also serves as the ArticleLoadHolder handed to the ad, close and authorization
 * helpers. On success it stores the content on the ArticleFragment and branches on its type
 * (article, content or photo gallery). Each branch sets the fragment's tracking service, header
 * and colour bar, places ads only when remote config is present, and then either completes the
 * article directly or first asks the network whether the URL is available. A null result falls
 * back to a web view and closes the activity.
 */
package it.calrenex.rep.ui.fragment

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.model.GoogleMobileAdv
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.Content.ContentType
import it.calrenex.rep.model.remoteConfig.AuthorizationPolicy
import it.calrenex.rep.networking.NetworkManager
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.tracking.WebTrekkUtils.Companion.trackPageOpen
import it.calrenex.rep.tracking.WebTrekkUtils.DetailType.ArticleDetail
import it.calrenex.rep.tracking.WebTrekkUtils.DetailType.ContentDetail
import it.calrenex.rep.tracking.WebTrekkUtils.DetailType.PhotoDetail
import it.calrenex.rep.ui.activity.BaseActivity
import it.calrenex.rep.ui.widget.RepTextView
import it.calrenex.rep.utils.ArticleComposerUtils.Companion.getFotoEmbedsCount
import it.calrenex.rep.utils.ArticleComposerUtils.Companion.getVideoEmbedsCount
import it.calrenex.rep.utils.ArticleComposerUtils.Companion.hasFotoVideoEmbed
import it.calrenex.rep.utils.ContentResolverUtils

/**
 * contentUrl is both the web view fallback and the URL sent to the availability check and the
 * complete* calls. articleUrl is used only as the tracking id. The caller may pass a null
 * activity; context is used only for the null-content fallback, and the branches use the
 * fragment's own context.
 */
internal class ArticleContentLambda(override val contentUrl: String, private val articleUrl: String, private val activity: FragmentActivity?, private val context: Context, override val view: View, override val fragment: ArticleFragment) : (Content?) -> Unit, ArticleLoadHolder {
    /**
     * The two top-level blocks exclude each other. For null, only the fallback runs, because
     * content?.let skips the rest. For non-null, only the let block runs.
     */
    override fun invoke(content: Content?) {
        if (content == null) {
            // The activity is finished right after opening the web view, so the user leaves this
            // screen rather than seeing an empty article.
            ContentResolverUtils.openContentInWebView(context, contentUrl)
            activity?.finish()
        }
        content?.let {
            // articleContent must be assigned before the branches, because they read it back with
            // !! to count embeds and to read href, media and mainCategory.
            fragment.articleContent = content
            // If the fragment is detached and has no context, the whole type switch is skipped,
            // but the ctype check at the end still runs.
            fragment.context?.let { context ->
                when (content.ctype) {
                    ContentType.Articolo -> {
                        // Here we set webtrekk tracking id - detail url and tracking params with n° content of foto and video
                        val isFotoVideoContent = hasFotoVideoEmbed(fragment.articleContent!!)
                        val fotoEmbeds = getFotoEmbedsCount(fragment.articleContent!!)
                        val videoEmbeds = getVideoEmbedsCount(fragment.articleContent!!)

                        fragment.remoteConfig?.let { remoteConfig ->
                            fragment.trackingService = fragment.service ?: remoteConfig.ritService
                            fragment.trackingService!!.trackingId = articleUrl
                            if (isFotoVideoContent) {
                                // The photo count fills cp6, cp44 and cp17, the video count fills
                                // cp16, and cp7 and cp43 are fixed at "0". For example, 3 photos
                                // and 1 video give cp6 "3", cp16 "1" and cp17 "3". Without embeds,
                                // trackingParams is left as the service already had it.
                                fragment.trackingService!!.trackingParams = hashMapOf("cp6" to fotoEmbeds.toString(), "cp7" to "0", "cp43" to "0",
                                        "cp44" to fotoEmbeds.toString(), "cp16" to videoEmbeds.toString(), "cp17" to fotoEmbeds.toString())
                            }

                            fragment.trackingService!!.trackingPageType = if (isFotoVideoContent) ContentDetail.detail else ArticleDetail.detail

                            fragment.articleContent?.href?.split("/")?.let {
                                if (it.size > 3) {
                                    fragment.advSection = it[3]
                                }
                            }

                            // The zone has to be copied after advSection is derived, so that
                            // trackPageOpen reports the section taken from href.
                            fragment.trackingService?.advertisingZone = fragment.advSection
                            // The cast reads fromOrigin from the hosting BaseActivity. After this
                            // cast, activity is used below as non-null.
                            trackPageOpen(context, fragment.trackingService, WebTrekkUtils.Section.Rit, (activity as BaseActivity).fromOrigin,
                                    pubdate = fragment.articleContent?.createdDate, tags = fragment.articleContent?.tags)

                            // Each ad slot is filled only when remote config defines Google Mobile
                            // Ads for it. Each slot uses its own listener object.
                            remoteConfig.config.advertisingUnits.pageTop?.googleMobileAds?.let {
                                GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advHead), it, fragment.advSection, true, AdvLoadListener1)
                            }

                            remoteConfig.config.advertisingUnits.pageMiddle?.googleMobileAds?.let {
                                GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advRectangle), it, fragment.advSection, true, AdvLoadListener2)
                            }

                            remoteConfig.config.advertisingUnits.pageFloor?.googleMobileAds?.let {
                                GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advFloor), it, fragment.advSection, true, AdvLoadListener3)
                            }

                            val window = activity.window
                            val decorView = window?.decorView
                            // The decor view and its UI visibility flags are read once here and
                            // passed to both the interstitial listener and the close-button
                            // listener.
                            val uiOptions = decorView?.systemUiVisibility
                            remoteConfig.config.advertisingUnits.interstitial?.googleMobileAds?.let {
                                // interstitialShown stops a second interstitial from being
                                // composed when this callback runs again for the same fragment.
                                if (!fragment.interstitialShown) {
                                    GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advContainer), it, fragment.advSection, true,
                                            ArticleLoadAdvListener(decorView, uiOptions, isFotoVideoContent, fotoEmbeds, videoEmbeds, context, content, this))
                                }
                            }

                            view.findViewById<ImageView>(R.id.close).setOnClickListener(ArticleLoadCloseClickListener(decorView, uiOptions, isFotoVideoContent, fotoEmbeds, videoEmbeds, context, content, this))
                        }

                        fragment.face = MainFragment.Companion.Face.Rit
                        fragment.inSection = WebTrekkUtils.Section.Rit
                        fragment.setColorBar(ContextCompat.getColor(context, R.color.r_bar))
                        view.findViewById<RepTextView>(R.id.titleHeaderMain)?.text = fragment.articleContent!!.mainCategory?.name
                        view.findViewById<ImageView>(R.id.buttonAccountMain).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.buttonAccountMain).setImageResource(R.drawable.tab_rit_sel)
                        // Only the "all" policy gates rit articles. Any other policy completes the
                        // article at once.
                        if (fragment.remoteConfig?.config?.authorizationPolicy == AuthorizationPolicy.all) {
                            // The comparison with true treats a missing user and a null
                            // authorization flag both as not authorized.
                            if (RepApplication.instance.loggedInUser?.authorization == true) {
                                fragment.completeRitArticle(view, contentUrl, fotoEmbeds, videoEmbeds, true)
                            } else {
                                // We should check now if the ContentUrl is not available in AuthorizationPolicy
                                NetworkManager(context).checkRepContentIsAvailable(fragment.remoteConfig?.config?.authorizationUrl, contentUrl,
                                        ArticleLoadRitCallback(fotoEmbeds, videoEmbeds, context, content, this))
                            }
                        } else {
                            fragment.completeRitArticle(view, contentUrl, fotoEmbeds, videoEmbeds, true)
                        }
                    }
                    ContentType.Content -> {
                        // Here we set webtrekk tracking id - detail url and tracking params with n° content of foto and video
                        val isFotoVideoContent = hasFotoVideoEmbed(fragment.articleContent!!)
                        val fotoEmbeds = getFotoEmbedsCount(fragment.articleContent!!)
                        val videoEmbeds = getVideoEmbedsCount(fragment.articleContent!!)
                        // The fallback chain is: the fragment's service, then the remote config's
                        // rep service, then the rep service from the remote config stored in
                        // preferences. This keeps trackingId assignable even when remoteConfig is
                        // null. This branch composes no ads.
                        fragment.trackingService = fragment.service ?: fragment.remoteConfig?.repService ?: PreferencesManager.getRemoteConfig(context).repService
                        fragment.trackingService!!.trackingId = articleUrl
                        if (isFotoVideoContent) {
                            fragment.trackingService!!.trackingParams = hashMapOf("cp6" to fotoEmbeds.toString(), "cp7" to "0", "cp43" to "0",
                                    "cp44" to fotoEmbeds.toString(), "cp16" to videoEmbeds.toString(), "cp17" to fotoEmbeds.toString())
                        }
                        fragment.trackingService!!.trackingPageType = if (isFotoVideoContent) ContentDetail.detail else ArticleDetail.detail
                        fragment.face = MainFragment.Companion.Face.Rep
                        fragment.inSection = WebTrekkUtils.Section.Rep
                        fragment.setColorBar(ContextCompat.getColor(context, R.color.rep_bar))
                        view.findViewById<RepTextView>(R.id.titleHeaderMain)?.text = fragment.articleContent!!.mainCategory?.name
                        view.findViewById<ImageView>(R.id.buttonAccountMain).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.buttonAccountMain).setImageResource(R.drawable.tab_rep_sel)
                        // Rep content is gated under both the repOnly and the all policies, unlike
                        // the rit branches, which check only all.
                        if (fragment.remoteConfig?.config?.authorizationPolicy == AuthorizationPolicy.repOnly || fragment.remoteConfig?.config?.authorizationPolicy == AuthorizationPolicy.all) {
                            if (RepApplication.instance.loggedInUser?.authorization == true) {
                                fragment.completeRepArticle(view, contentUrl, true)
                            } else {
                                // We should check now if the ContentUrl is not available in AuthorizationPolicy
                                NetworkManager(context).checkRepContentIsAvailable(fragment.remoteConfig?.config?.authorizationUrl, contentUrl,
                                        CompleteRepCallback(context, content, this))
                            }
                        } else {
                            fragment.completeRepArticle(view, contentUrl, true)
                        }
                    }
                    ContentType.Foto -> {
                        // Here we set webtrekk tracking id - detail url and tracking params
                        fragment.trackingService = fragment.service ?: fragment.remoteConfig?.ritService ?: PreferencesManager.getRemoteConfig(context).ritService
                        fragment.trackingService!!.trackingId = articleUrl
                        fragment.trackingService!!.trackingPageType = PhotoDetail.detail
                        // The gallery size comes from the media list. A missing list counts as 0,
                        // and then no tracking params are set.
                        val count = fragment.articleContent!!.media?.size ?: 0
                        if (count > 0) {
                            // Here the photo count fills cp6, cp44 and cp17, cp16 is "0", and cp7
                            // and cp43 are "1", unlike the "0" used for articles. For example, 12
                            // images give cp6 "12" and cp17 "12".
                            fragment.trackingService!!.trackingParams = hashMapOf("cp6" to count.toString(), "cp7" to "1", "cp43" to "1",
                                    "cp44" to count.toString(), "cp16" to 0.toString(), "cp17" to count.toString())
                        }

                        // advSection starts as the fotogallerie section name and is copied into
                        // advertisingZone before the href segment replaces it. So the tracking
                        // zone keeps the gallery name, while the ads below use the href segment
                        // when one exists.
                        fragment.advSection = GoogleMobileAdv.Sections.fotogallerie.name
                        fragment.trackingService?.advertisingZone = fragment.advSection
                        fragment.articleContent?.href?.split("/")?.let {
                            if (it.size > 3) {
                                fragment.advSection = it[3]
                            }
                        }

                        fragment.setColorBar(ContextCompat.getColor(context, R.color.r_bar))
                        view.findViewById<RepTextView>(R.id.titleHeaderMain)?.text = fragment.articleContent!!.mainCategory?.name
                        view.findViewById<ImageView>(R.id.buttonAccountMain).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.buttonAccountMain).setImageResource(R.drawable.tab_rit_sel)
                        // As in the article branch, the ads and the close listener are wired only
                        // when remote config is present. Here the simpler listeners take only the
                        // context, the content and this holder.
                        fragment.remoteConfig?.let { remoteConfig ->
                            remoteConfig.config.advertisingUnits.pageTop?.googleMobileAds?.let {
                                GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advHead), it, fragment.advSection, true, AdvLoadListener4)
                            }

                            remoteConfig.config.advertisingUnits.pageMiddle?.googleMobileAds?.let {
                                GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advRectangle), it, fragment.advSection, true, AdvLoadListener5)
                            }

                            remoteConfig.config.advertisingUnits.pageFloor?.googleMobileAds?.let {
                                GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advFloor), it, fragment.advSection, true, AdvLoadListener6)
                            }

                            remoteConfig.config.advertisingUnits.interstitial?.googleMobileAds?.let {
                                if (!fragment.interstitialShown) {
                                    GoogleMobileAdv.composeAdView(context, view.findViewById<RelativeLayout>(R.id.advContainer), it, fragment.advSection, true,
                                            ArticleLoadAdvListenerSimple(context, content, this))
                                }
                            }

                            view.findViewById<ImageView>(R.id.close).setOnClickListener(AdvCloseListener(context, content, this))
                        }

                        // Photo galleries follow the rit rule: only the "all" policy gates them,
                        // and authorized users skip the network check.
                        if (fragment.remoteConfig?.config?.authorizationPolicy == AuthorizationPolicy.all) {
                            if (RepApplication.instance.loggedInUser?.authorization == true) {
                                fragment.completeRitFotoArticle(view, contentUrl, true)
                            } else {
                                // We should check now if the ContentUrl is not available in AuthorizationPolicy
                                NetworkManager(context).checkRepContentIsAvailable(fragment.remoteConfig?.config?.authorizationUrl, contentUrl,
                                        CompleteRitFotoCallback(context, content, this))
                            }
                        } else {
                            fragment.completeRitFotoArticle(view, contentUrl, true)
                        }
                    }
                    else -> {
                    }
                }
            }

            // articleContent was just set to content, so this tests content.ctype. A content with
            // no type sends the user back. Types outside the three handled branches fall into the
            // empty else and leave the screen as it is.
            if (fragment.articleContent?.ctype == null) {
                activity?.onBackPressed()
            }
        }
    }
}
