/*
 * Wraps several Retrofit service clients behind callback-style methods: most methods take or build
 * a URL, start the call through the project's enqueue extension, and pass the parsed body, or null
 * on failure, to the caller's lambda. Each client is a lazy property created from the stored
 * context on first use, so a client is only built when a method that needs it runs. Failure and an
 * empty body both reach the caller as null, so callers cannot tell them apart. The companion holds
 * static helpers to classify the active network and to map an article page URL to its JSON content
 * URL.
 */
package it.calrenex.rep.networking

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.extensions.enqueue
import it.calrenex.rep.model.apnProfile.LoginParams
import it.calrenex.rep.model.apnProfile.RepContentAvailableResponse
import it.calrenex.rep.model.apnProfile.UserProfile
import it.calrenex.rep.model.issue.IssuesResponse
import it.calrenex.rep.model.meteo.City
import it.calrenex.rep.model.meteo.ComuniResponse
import it.calrenex.rep.model.meteo.DailyForecastResponse
import it.calrenex.rep.model.meteo.PrevisionResponse
import it.calrenex.rep.model.meteo.ProvicieResponse
import it.calrenex.rep.model.newsfeed.CWNewsFeed
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.model.newsfeed.NewsFeed
import it.calrenex.rep.model.newsfeed.Rating
import it.calrenex.rep.model.newsfeed.fastsearch.Categories
import it.calrenex.rep.model.newsfeed.fastsearch.Response
import it.calrenex.rep.model.newsfeed.share.ShareResponse
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.model.rss.Rss
import it.calrenex.rep.model.sport.DettaglioPartitaResponse
import it.calrenex.rep.model.sport.Diretta
import it.calrenex.rep.model.sport.Risultato
import it.calrenex.rep.model.swg.SwgEntitlementsResponse
import it.calrenex.rep.model.versioning.UpdatesResponse
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices
import it.calrenex.rep.networking.retrofitService.ConfigServices
import it.calrenex.rep.networking.retrofitService.ExpanderService
import it.calrenex.rep.networking.retrofitService.GoogleSwgServices
import it.calrenex.rep.networking.retrofitService.RawServices
import it.calrenex.rep.networking.retrofitService.RepServices
import it.calrenex.rep.networking.retrofitService.XmlServices
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.krux.KruxServices
import it.calrenex.rep.tracking.krux.model.KruxResponse
import it.calrenex.rep.tracking.taboola.TaboolaServices
import java.net.URL
import java.net.URLEncoder
import okhttp3.ResponseBody

class NetworkManager {

    /**
     * getConnectivityStatus returns the ordinal, not the constant, so callers see NOT_CONNECTED=0,
     * MOBILE=1 and WIFI=2; reordering these constants changes those numbers.
     */
    enum class ConnectivityEnum {
        NOT_CONNECTED, MOBILE, WIFI
    }

    /**
     * The lazy blocks read context, which the secondary constructor assigns; deferring creation
     * means the client is only built after that assignment.
     */
    private val repServices by lazy {
        RepServices.create(context)
    }

    private val rawServices by lazy {
        RawServices.create(context)
    }

    /**
     * The two XML clients differ only in the charset passed: weather, location and horoscope feeds
     * go through iso-8859-1, while live sport and fast search feeds use the utf-8 client, so a new
     * XML feed must pick the one matching its encoding.
     */
    private val xmlServices by lazy {
        XmlServices.create(context, "iso-8859-1")
    }

    private val xmlServicesUtf8 by lazy {
        XmlServices.create(context, "utf-8")
    }

    private val remoteConfigServices by lazy {
        ConfigServices.create(context)
    }

    val taboolaServices by lazy {
        TaboolaServices.create(context)
    }

    private val expaderService by lazy {
        ExpanderService.create()
    }

    /**
     * The stored remote config is read once, when this client is first used; the client keeps that
     * config even if a newer one is saved later.
     */
    private val apnGatewayServices by lazy {
        ApnGatewayServices.create(context, PreferencesManager.getRemoteConfig(context).config)
    }

    private val googleSwgService by lazy {
        GoogleSwgServices.create()
    }

    private val kruxService by lazy {
        KruxServices.create()
    }

    companion object {

        var CONTENT_SUFFIX = "content.json"
            private set

        private val PHOTOGALLERY_REGEX =  Regex("^.*[0-9]{4,}\\/(?=[0-9]{1,3}.\\/?\$)")

        /**
         * Only Wi-Fi and mobile are recognised; any other active network type, like no network at
         * all, is reported as NOT_CONNECTED.
         */
        fun getConnectivityStatus(context: Context): Int {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (null != activeNetwork) {
                if (activeNetwork.type == ConnectivityManager.TYPE_WIFI)
                    return ConnectivityEnum.WIFI.ordinal

                if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE)
                    return ConnectivityEnum.MOBILE.ordinal
            }
            return ConnectivityEnum.NOT_CONNECTED.ordinal
        }

        // Maps an article page url to the url of its JSON content
        fun getArticleContentUrl(url: String): String {
            // The query string is always cut off first. An empty URL skips the block below and is
            // returned empty, with no suffix.
            var contentUrl = url.substringBefore("?")

            if (!TextUtils.isEmpty(url)) {
                val matchResult = PHOTOGALLERY_REGEX.find(url)
                if (matchResult != null) {
                    contentUrl = matchResult.value
                }
                if (contentUrl.contains("/pwa/")) {
                    contentUrl = contentUrl.replace("/pwa/", "/ws/detail/")
                }
                if (contentUrl.contains("#")) {
                    contentUrl = contentUrl.substringBefore("#")
                }
                // The slash test looks at the rewritten url, so one ending in "/" gets only the
                // suffix appended.
                if (!url.endsWith(CONTENT_SUFFIX)) {
                    if (!contentUrl.endsWith("/"))
                        contentUrl += "/"
                    contentUrl += CONTENT_SUFFIX
                }
            }
            return contentUrl
        }
    }

    constructor(context: Context) {
        this.context = context
    }

    /**
     * Assigned only in the constructor and needed by every lazy client and by the calls that read
     * preferences.
     */
    val context: Context

    /**
     * The config file location comes from RemoteConfig for this context.
     */
    fun getRemoteConfig(responseReceived: (RemoteConfig?) -> Unit) {
        val url = RemoteConfig.getRemoteConfigUrl(context).filePath
        remoteConfigServices.getRemoteConfig(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                })
    }

    /**
     * The updates URL is a string resource read through the application instance, not through the
     * stored context.
     */
    fun getUpdates(responseReceived: (UpdatesResponse?) -> Unit) {
        remoteConfigServices.getUpdates(RepApplication.instance.getString(R.string.updates_url)).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                })
    }

    fun getAvailableLocations(url: String, responseReceived: (ComuniResponse?) -> Unit) {
        xmlServices.getLocations(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    fun getAvailableArea(url: String, responseReceived: (ProvicieResponse?) -> Unit) {
        xmlServices.getLocatiosArea(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * Only the result list is passed on; a missing body or a missing list both give null.
     */
    fun getLiveEvents(url: String, responseReceived: (List<Risultato>?) -> Unit) {
        xmlServicesUtf8.getLiveMatches(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body()?.risultatoList)
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    fun getLiveDetail(url: String, responseReceived: (DettaglioPartitaResponse?) -> Unit) {
        xmlServicesUtf8.getMatchDetail(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * As with live events, the commentary list is unwrapped from the body, and null is passed when
     * it is absent.
     */
    fun getLiveCommentary(url: String, responseReceived: (List<Diretta>?) -> Unit) {
        xmlServicesUtf8.getLiveCommentary(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body()?.direttaList)
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * Only the feed inside the body is handed over; the wrapper object is dropped.
     */
    fun getCoverJson(url: String, responseReceived: (NewsFeed?) -> Unit) {
        Log.d("URL", url)

        repServices.getCoverJson(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body()?.feed)
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }
    
    fun getPersonalContents(url: String, responseReceived:(CWNewsFeed?) -> Unit) {
        repServices.getPersonalContents(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    fun getPersonalContentsForSection(url: String, section: String, responseReceived: (CWNewsFeed.Section?) -> Unit) {
        repServices.getPersonalContentsForSection(url, section).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    fun getShareDictionary(url: String, responseReceived: (ShareResponse?) -> Unit) {
        repServices.getSharesDictionary(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * This goes through the same service method and response type as getShareDictionary, so the
     * URL passed in alone decides which dictionary comes back.
     */
    fun getCommentsDictionary(url: String, responseReceived: (ShareResponse?) -> Unit) {
        repServices.getSharesDictionary(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * feedUrl is force-unwrapped, so a service without a feed URL throws before any request. On
     * success, RawFeedParser, built around the caller's lambda, is used as the response handler in
     * place of a plain body pass-through.
     */
    fun getRawFeed(service: Service, responseReceived: (NewsFeed?) -> Unit) {
        rawServices.getRawFeed(service.feedUrl!!).enqueue(
                onResponse = RawFeedParser(responseReceived),
                onFailure = {
                    responseReceived.invoke(null)
                })
    }

    /**
     * The URL from getMeteoForecastsUrl is null when the service has no feed URL, and the
     * force-unwrap then throws.
     */
    fun getMeteoForecasts(service: Service, city: City, responseReceived: (PrevisionResponse?) -> Unit) {
        val url = getMeteoForecastsUrl(service, city)
        xmlServices.getMeteoForecasts(url!!).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    fun getMeteoForecastsUrl(service: Service, city: City) : String? {
        return service.feedUrl?.replace("[province]", city.area.replace(" ", "_"))
                ?.replace("[municipality]", city.city.replace(" ", "_"))
                ?.replace("[region]", city.region.replace(" ", "_"))
    }

    fun getMeteoForecastDetails(url: String, responseReceived: (DailyForecastResponse?) -> Unit) {
        xmlServices.getMeteoForecastDetails(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * With no feed URL nothing is requested and the callback is never invoked, so callers waiting
     * on it get no answer.
     */
    fun getHoroscope(service: Service, responseReceived: (Rss?) -> Unit) {
        service.feedUrl?.let {
            xmlServices.getHoroscope(it).enqueue(
                    onResponse = { response ->
                        val rss = response.body()
                        responseReceived.invoke(rss)
                    },
                    onFailure = { t ->
                        responseReceived.invoke(null)
                    }
            )
        }
    }

    /**
     * Like getHoroscope, a missing feed URL means no request and no callback.
     */
    fun getFastSearchFeed(service: Service, responseReceived: (Response?) -> Unit) {
        service.feedUrl?.let {
            getFastSearchFeed(it, responseReceived)
        }
    }

    fun getFastSearchFeed(url: String, responseReceived: (Response?) -> Unit) {
        xmlServicesUtf8.getFastSearchFeed(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    fun getFastSearchCategories(url: String, responseReceived: (Categories?) -> Unit) {
        xmlServicesUtf8.getFastSearchCategories(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * The category id goes to the service as its own argument, apart from the URL.
     */
    fun getRelatedFeed(url: String, catId:String, responseReceived: (Response?) -> Unit) {
        xmlServicesUtf8.getRelatedFeed(url, catId).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * The page URL is first mapped to its JSON content URL. The service returns a list and only
     * its first element is used, so an empty list gives null.
     */
    fun getArticleContent(url: String, responseReceived:(Content?) -> Unit) {
        val contenturl = Companion.getArticleContentUrl(url)
        Log.d("ARTICLECONTENT", contenturl)

        repServices.getArticleContent(contenturl).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body()?.firstOrNull())
                },
                onFailure = {
                    responseReceived.invoke(null)
                }
        )
    }

    /**
     * A null article URL or a config without a rating URL answers null at once, on the caller's
     * thread, without any request.
     */
    fun getArticleRatings(articleUrl: String?, responseReceived:(Rating?) -> Unit) {
        articleUrl?.let {
            val repRatingUrl = PreferencesManager.getRemoteConfig(context).config.repRatingUrl
            if (repRatingUrl != null){
                // Building a URL throws MalformedURLException for an invalid article URL, so a bad
                // URL fails here, before any request. The protocol and host values are not used.
                val url = URL(articleUrl)
                url.protocol.toString()
                url.host
                val ratingUrl = repRatingUrl + "?geturl=" + URLEncoder.encode(articleUrl, "utf-8")
                Log.d("ARTICLERATING", ratingUrl)
                repServices.getArticleRatings(ratingUrl).enqueue(
                        onResponse = { response ->
                            responseReceived.invoke(response.body())
                        },
                        onFailure = {
                            responseReceived.invoke(null)
                        }
                )
            } else {
                responseReceived.invoke(null)
            }
        } ?: run {
            responseReceived.invoke(null)
        }
    }

    /**
     * Same guards as getArticleRatings, but the article URL and the vote are passed to the service
     * as separate arguments, not encoded into a query string here.
     */
    fun setArticleRatings(articleUrl: String?, vote: Int, responseReceived: (Rating?) -> Unit) {
        articleUrl?.let {
            val repRatingUrl = PreferencesManager.getRemoteConfig(context).config.repRatingUrl
            if (repRatingUrl != null){
                val url = URL(articleUrl)
                url.protocol.toString()
                url.host
                repServices.setArticleRatings(repRatingUrl, articleUrl, vote.toString()).enqueue(
                        onResponse = { response ->
                            responseReceived.invoke(response.body())
                        },
                        onFailure = {
                            responseReceived.invoke(null)
                        }
                )
            } else {
                responseReceived.invoke(null)
            }
        } ?: run {
            responseReceived.invoke(null)
        }
    }

    fun getIssuesList(url: String, responseReceived: (IssuesResponse?) -> Unit) {
        repServices.getIssuesList(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                })
    }
    
    /**
     * Only the tags list from the body is passed on.
     */
    fun getTopicsList(url: String, responseReceived: (List<String>?) -> Unit) {
        repServices.getTopicsList(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body()?.tags)
                },
                onFailure = {
                    responseReceived.invoke(null)
                })
    }

    /**
     * The user agent is force-unwrapped, so a null agent throws before the call. The login
     * parameters are built twice, once for the call and once for the log line, each from a fresh
     * LoginParams.
     */
    fun apnGatewayLogin(responseReceived: (UserProfile?) -> Unit) {
        val call = apnGatewayServices.login(ApnGatewayServices.getUserAgent(context)!!, ApnGatewayServices.getLoginMapParams(context, LoginParams()))
        Log.d("APNREQUEST", call.request().url().toString() + " " + Gson().toJson(ApnGatewayServices.getLoginMapParams(context, LoginParams())))
        call.enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                })
    }

    /**
     * Same shape as the login call. The raw ResponseBody is passed on unparsed, so the caller must
     * read and close it.
     */
    fun apnGatewayProcessSwgEntitlement(subscriptionToken: String, responseReceived: (ResponseBody?) -> Unit) {
        val call = apnGatewayServices.processSwgEntitlements(ApnGatewayServices.getUserAgent(context)!!, ApnGatewayServices.getSwgParams(context, subscriptionToken))
        Log.d("APNREQUEST", call.request().url().toString() + " " + Gson().toJson(ApnGatewayServices.getSwgParams(context, subscriptionToken)))
        call.enqueue(
                onResponse = { response ->
                    responseReceived.invoke(response.body())
                },
                onFailure = {
                    responseReceived.invoke(null)
                })
    }

    /**
     * For a successful call, the raw response's request URL is the one that produced the final
     * response, so after OkHttp follows redirects it is the expanded address. Only a 404 maps to
     * null; other error codes still return that URL.
     */
    fun expandUrl(url: String, responseReceived: (String?) -> Unit) {
        expaderService.expand(url).enqueue(
                onResponse = { response ->
                    responseReceived.invoke(if (response.code() == 404) null else response.raw().request().url().uri().toString())
                },
                onFailure = {
                    responseReceived.invoke(null)
                })
    }

    fun getGoogleSwgEntitlements(pubblicationId: String, accessToken: String, callback: (SwgEntitlementsResponse?) -> Unit) {
        googleSwgService.getSwgEntitlements(pubblicationId, accessToken).enqueue(
                onResponse = { response ->
                    callback.invoke(response.body())
                },
                onFailure = {
                    callback.invoke(null)
                })
    }

    /**
     * TextUtils.isEmpty is true for null too, so a null or empty base URL answers null right away.
     */
    fun checkRepContentIsAvailable(baseUrl: String?, articleUrl: String, callback: (RepContentAvailableResponse?) -> Unit) {
        if (TextUtils.isEmpty(baseUrl)) {
            callback.invoke(null)
            return
        }
        val map = ApnGatewayServices.getLoginMapParams(context, LoginParams())
        // Device and app values come from the same parameter map as the APN login, with the
        // advertising id sent as "rid". Only the article URL is URL-encoded; the other values are
        // concatenated as they are.
        val finalUrl = baseUrl + "?app_id=" + map.app_id +
                "&app_version=" + map.app_version +
                "&dev_type=" + map.dev_type +
                "&connection_type=" + map.connection_type +
                "&os_name=" + map.os_name +
                "&rid=" + map.idfa +
                "&url=" + URLEncoder.encode(articleUrl, "utf-8")

        repServices.checkContentIsAvailable(finalUrl).enqueue(
                onResponse = { response ->
                    callback.invoke(response.body())
                },
                onFailure = {
                    callback.invoke(null)
                })
    }

    /**
     * The callback is optional. If getKruxUrl returns null, no request is made and the callback is
     * never invoked.
     */
    fun getKruxSegmentation(baseUrl: String, url: String, callback: ((KruxResponse?) -> Unit)?) {
        kruxService.getKruxUrl(baseUrl, url)?.enqueue(
                onResponse = { response ->
                    callback?.invoke(response.body())
                },
                onFailure = {
                    callback?.invoke(null)
                })
    }
}
