/*
 * Builds Nielsen measurement payloads from app content and drives the Nielsen AppSdk through a
 * player's lifecycle. The companion converters turn articles, search assets, news media and
 * adverts into VideoItem objects whose metadata and tag are serialized with Gson into the
 * JSONObjects the SDK receives. An instance creates the SDK asynchronously from remote
 * configuration, then forwards metadata, play tags, playhead positions and stop/end calls, doing
 * nothing while the SDK is absent or invalid. NielsenApplication separately reports app foreground
 * and background transitions by counting started activities.
 */
package it.calrenex.rep.tracking

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.google.gson.Gson
import com.nielsen.app.sdk.AppLaunchMeasurementManager
import com.nielsen.app.sdk.AppSdk
import com.nielsen.app.sdk.IAppNotifier
import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.newsfeed.Article
import it.calrenex.rep.model.newsfeed.NewsItem
import it.calrenex.rep.model.newsfeed.fastsearch.Asset
import it.calrenex.rep.model.newsfeed.fastsearch.WebtrekkData
import it.calrenex.rep.persistence.PreferencesManager
import org.json.JSONObject
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.pow

class NielsenUtils : IAppNotifier {

    companion object {
        private val TAG = NielsenUtils::class.java.simpleName

        /**
         * Only the id and advSection are used; the result is a preroll item whose isfullepisode is
         * cleared, so Gson leaves that key out of the metadata.
         */
        fun convertAdvToVideoItem(id: String, title: String, length: Double, advSection: String?): VideoItem {
            val videoItem = VideoItem.newInstance()
                    .setAssedId(id)
                    .setContentType(VideoItem.ContentType.preroll)
                    .removeIsFullEpisode()
            videoItem.advSection = advSection
            return videoItem
        }

        fun convertArticleToVideoItem(article: Article, analyticsId: String): VideoItem? {
            // The overtitle wins over the headline when present, and the item is built only when
            // that title and the content URL are both non-empty; otherwise the caller gets null.
            val title = article.overtitle ?: article.headline
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(article.contentUrl)) {
                return VideoItem.newInstance()
                        .setTitle(article.overtitle ?: article.headline)
                        .setProgram(article.overtitle ?: article.headline)
                        .setAssedId(analyticsId)
                        .setAdLoadType(VideoItem.LoadType.Dynamic)
                        .setAirDate(article.pubDate)
                        .setMediaUrl(article.contentUrl!!)
                        .setContentType(VideoItem.ContentType.content)
            } else {
                return null
            }
        }

        fun convertDetailToVideoItem(asset: Asset): VideoItem {
            val title = asset.title ?: ""
            // A missing URL gives an empty asset id rather than null, since setAssedId takes a
            // non-null String.
            val assetId = asset.url?.let { WebTrekkUtils.getArticleId(it) } ?: ""
            var length = 0
            // duration is "[hh:]mm:ss", converted to seconds
            if (asset.duration != null) {
                // Parts are read right to left with weights 60^i, so "01:02:03" becomes 3 + 2*60 +
                // 1*3600 = 3723 seconds; each part must be a plain integer for toInt to succeed.
                val seconds = asset.duration!!.split(":").reversed().mapIndexed { i, s ->
                    return@mapIndexed 60.0.pow(i.toDouble()).toInt() * s.toInt()
                }.sum()
                // Stored as milliseconds because setLength divides by 1000 again, so 3723000 ms
                // goes back to "3723".
                length = seconds * 1000
            }
            // Takes the provider of the first media entry whose provider is non-empty, or null
            // when none has one.
            val provider = asset.medium?.medias?.firstOrNull { !TextUtils.isEmpty(it.provider) }?.provider
            return VideoItem.newInstance()
                    .setTitle(title)
                    .setProgram(title)
                    .setAssedId(assetId)
                    .setAdLoadType(VideoItem.LoadType.Dynamic)
                    .setAirDate(asset.dateIso)
                    .setMediaUrl(asset.videoUrlForArticle)
                    .setLength(length)
                    .setContentType(VideoItem.ContentType.content)
                    .setCredit(provider)
        }

        fun convertNewsMediaToVideoItem(newsMedia: NewsItem.NewsMedia): VideoItem {
            val title = newsMedia.title ?: ""
            val assetId = newsMedia.id ?: ""
            return VideoItem.newInstance()
                    .setTitle(title)
                    .setProgram(title)
                    .setAssedId(assetId)
                    .setAdLoadType(VideoItem.LoadType.Dynamic)
                    .setAirDate(newsMedia.updatedDate)
                    .setMediaUrl(newsMedia.href)
                    .setLength(0)
                    .setContentType(VideoItem.ContentType.content)
                    .setCredit(newsMedia.credit)
        }
    }

    /**
     * Stays null until nielsenSdkInit has produced a valid SDK; every metering method below
     * returns early or does nothing while it is null.
     */
    private var mAppSdk: AppSdk? = null
    var videoItem: VideoItem? = null
    var lastPlaybackPosition: Int? = null

    fun checkIsInitialized(): Boolean {
        return mAppSdk != null
    }

    fun nielsenSdkInit() {
        // The SDK is created inside the remote-config callback, so it can appear some time after
        // this call returns, and checkIsInitialized reports false until then.
        PreferencesManager.getRemoteConfig(RepApplication.instance) { config ->
            val nielsenAppInfo = config.config.nielsenAppInfo
            if (nielsenAppInfo != null) {
                var loggedNielsonConfig: JSONObject
                try {
                    // Adds appname and appversion to the remote nielsenAppInfo object before the
                    // SDK config is copied from it.
                    nielsenAppInfo.put("appname", RepApplication.instance.getString(R.string.app_name))
                    val pInfo = RepApplication.instance.getPackageManager().getPackageInfo(RepApplication.instance.getPackageName(), 0)
                    nielsenAppInfo.put("appversion", pInfo.versionName)

                    loggedNielsonConfig = JSONObject(nielsenAppInfo.toMap());
                    Log.i(TAG, "SDK will be initialized with config:\n${loggedNielsonConfig.toString(2)}")
                } catch (e: Exception) {
                    // Any failure building the config leaves mAppSdk untouched, so the SDK stays
                    // uninitialized.
                    return@getRemoteConfig
                }

                // Calling init again reuses an existing SDK instead of creating a second one.
                if (mAppSdk == null) {
                    mAppSdk = AppSdk(RepApplication.instance.applicationContext, loggedNielsonConfig, this)
                }
                // An SDK that reports itself invalid is discarded so the rest of the class treats
                // it as not initialized.
                if (mAppSdk?.isValid() == false) {
                    mAppSdk = null
                }

                if (mAppSdk != null) {
                    Log.i(TAG, String.format("Device information: Nuid(%s) IDFA(%s) Version(%s) UserOptOut(%s)",
                            mAppSdk!!.nielsenId, mAppSdk!!.deviceId, AppSdk.getMeterVersion(), mAppSdk!!.userOptOutURLString()))
                    // The static section metadata is loaded once, right after a valid SDK is
                    // available.
                    setupMetadata()
                }
            }
        }
    }

    private fun setupMetadata() {
        if (mAppSdk != null) {
            // define your metadata here
            val metaData = JSONObject();
            try {
                metaData.put("section", "Home_CalrenexMobile_Android")
                metaData.put("type", "static")
            } catch (e: Exception) {
                return
            }

            Log.i("$TAG goesForeground", metaData.toString())

            mAppSdk!!.loadMetadata(metaData)
        }
    }

    /**
     * Sends the item's tag (channelName and mediaURL) to play(); Gson writes fields by name and,
     * with its default settings, leaves null fields out.
     */
    fun appSendPlaybackEvent(item: VideoItem?) {
        if (mAppSdk == null || item == null) {
            return
        }

        val gson: Gson = Gson()
        var loggedNielsonConfig: String?
        var playbackInfo: JSONObject

        try {
            loggedNielsonConfig = gson.toJson(item.tag)
            playbackInfo = JSONObject(loggedNielsonConfig)
            Log.i(TAG, "SDK's play() will be called with tag:\n${playbackInfo.toString(2)}")
        } catch (e: Exception) {
            Log.d(TAG, "Couldn't prepare JSONObject for tag", e)
            return
        }

        // Validity is re-checked on each call because the SDK can become invalid after it was
        // created.
        if (mAppSdk?.isValid() == false) {
            return
        }

        Log.d("$TAG sendVideoPlayback Tag", playbackInfo.toString())
        mAppSdk?.play(playbackInfo)
    }

    /**
     * The item is stored before the null checks, so videoItem reflects the current content even
     * when no SDK exists yet.
     */
    fun appStartMeteringVideo(item: VideoItem?) {
        videoItem = item
        if (mAppSdk == null || item == null) {
            return
        }

        val gson: Gson = Gson()
        var loggedNielsonConfig: String? = null
        var metaData: JSONObject

        try {
            // Gson uses the VideoMetadata field names as JSON keys, so renaming a field such as
            // assetid changes what the SDK receives.
            loggedNielsonConfig = gson.toJson(item.metadata)
            metaData = JSONObject(loggedNielsonConfig)
            Log.i(TAG, "SDK's loadMetadata() will be called with metaData:\n${metaData.toString(2)}")
        } catch (e: Exception) {
            return
        }

        if (mAppSdk?.isValid() == false) {
            return
        }

        mAppSdk?.loadMetadata(metaData)
    }

    /**
     * Stop keeps videoItem and lastPlaybackPosition, unlike appEndMeteringVideo, which clears both
     * before ending the session.
     */
    fun appStopMeteringVideo() {
        mAppSdk?.stop()
    }

    fun appEndMeteringVideo() {
        videoItem = null
        lastPlaybackPosition = null
        mAppSdk?.end()
    }

    /**
     * The position is kept even when no SDK exists, and with an SDK it is forwarded as the
     * playhead in seconds.
     */
    fun setPlaybackPosition(position: Int?) {
        lastPlaybackPosition = position;
        if (mAppSdk != null) {
            if (position == null) {
                // without a position the current unix time is reported
                val unixTime = Calendar.getInstance()?.let { cal -> (cal.timeInMillis / 1000L) } ?: 0L
                Log.i("$TAG setPlaybackPosition", "$unixTime")
                mAppSdk!!.setPlayheadPosition(unixTime)
            } else {
                Log.i("$TAG setPlaybackPosition", "$position")
                mAppSdk!!.setPlayheadPosition(position.toLong())
            }
        }
    }

    /**
     * Every SDK event is only logged; time and eventId are ignored.
     */
    override fun onAppSdkEvent(time: Long, eventId: Int, info: String) {
        Log.i(TAG, info)
    }

    open class NielsenApplication : MultiDexApplication() {
        /**
         * Number of activities currently started; its transitions between 0 and 1 mark foreground
         * and background for the whole app.
         */
        private var startedCount: Int = 0

        override fun onCreate() {
            super.onCreate()

            // If Application level detection of background/foreground states is required
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                    override fun onActivityDestroyed(activity: Activity) {}

                    override fun onActivityPaused(activity: Activity) {}

                    override fun onActivityResumed(activity: Activity) {}

                    override fun onActivityStarted(activity: Activity) {
                        // Moving from A to B starts B (count 2) before A stops (count 1), so
                        // in-app navigation never reaches 0 and sends no background event.
                        if (startedCount == 0) {
                            AppLaunchMeasurementManager.appInForeground(applicationContext)
                            startedCount++
                        }
                        else if (startedCount > 0) {
                            startedCount++
                        }
                    }

                    override fun onActivityStopped(activity: Activity) {
                        // Reaching 0 means the last visible activity stopped, which is reported as
                        // the app going to background.
                        startedCount--
                        if (startedCount == 0) {
                            AppLaunchMeasurementManager.appInBackground(applicationContext)
                        }
                    }

                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                })
            } else {
                Log.w("NielsenAPPSDK", "Cannot detect background/foreground states automatically as the android version is below ICS(API Level 14)")
            }
        }
    }

    /**
     * Holds Nielsen content metadata and the play tag, built through chained setters that create
     * either part on first use and return this.
     */
    class VideoItem : Serializable {

        enum class ContentType {
            content, preroll
        }

        enum class LoadType {
            Nome, Linear, Dynamic
        }

        companion object {

            /**
             * Formats air dates such as 9:05:07 on the first day of a month as "yyyyMM01
             * 09:05:07", using the default time zone and an English locale.
             */
            private const val DATE_FORMAT = "yyyyMMdd HH:mm:ss"

            fun newInstance(): VideoItem {
                return VideoItem()
            }
        }

        /**
         * Read-only views; the private backing fields are filled only through the setters.
         */
        val metadata: VideoMetadata?
            get() = __metadata

        val tag: VideoTag?
            get() = __tag

        var wtData: WebtrekkData? = null
        var articleUrl: String? = null
        var trackingPageType: String? = null
        var advSection: String? = null
        var isLive: Boolean = false
        var isVideo: Boolean = true
        var credits: String? = null
        var playlistTitle: String? = null
        var free: Boolean = true

        private var __metadata: VideoMetadata? = null
        private var __tag: VideoTag? = null

        /**
         * Serialized as the play() tag; channelName is derived as "<title>-<mediaURL>" once both
         * values are known.
         */
        class VideoTag : Serializable {
            internal var channelName: String? = null
            internal var mediaURL: String? = null

            companion object {
                fun newInstance(): VideoTag {
                    return VideoTag()
                }
            }
        }

        class VideoMetadata : Serializable {

            var length: String? = null
            /**
             * Defaults to "Y", so every item counts as a full episode unless setIsFullEpisode or
             * removeIsFullEpisode changes it.
             */
            var isfullepisode: String? = "Y"
            var airdate: String? = null
            var assetid: String? = null
            var title: String? = null
            var program: String? = null
            var type: String? = null
            var adloadtype: String? = null

            companion object {
                fun newInstance(): VideoMetadata {
                    return VideoMetadata()
                }
            }
        }

        fun setAssedId(assedId: String): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            __metadata?.assetid = assedId
            return this
        }

        val assetId: String? get() {
            return __metadata?.assetid
        }

        fun setProgram(program: String): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            __metadata?.program = program
            return this
        }

        fun setTitle(title: String): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            if (__tag == null) {
                __tag = VideoTag.newInstance()
            }
            __metadata?.title = title

            // Title and media URL can be set in either order: whichever setter runs second fills
            // channelName, e.g. title "News" then URL "u" gives "News-u".
            if (!TextUtils.isEmpty(tag?.mediaURL))
                tag?.channelName = title + "-" + tag?.mediaURL

            return this
        }

        fun setContentType(type: ContentType): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            __metadata?.type = type.name
            return this
        }

        fun checkIsAd(): Boolean {
            // Any type other than "content", including an unset null type, counts as an ad;
            // calling this before any metadata setter throws because of the !!.
            return __metadata!!.type != ContentType.content.name
        }

        fun setLength(len: Int?): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            // milliseconds to seconds
            val second = (len!!.toFloat() / 1000).toInt()
            __metadata?.length = if (len != 0) second.toString() else null
            return this
        }

        fun setAirDate(date: Date?): VideoItem {
            // A new formatter per call; a null date is replaced by the current time, so airdate is
            // always set.
            val format = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            __metadata?.airdate = format.format(date ?: Date())
            return this
        }

        fun setIsFullEpisode(isFullEpisode: Boolean): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            __metadata?.isfullepisode = if (isFullEpisode) "Y" else "N"
            return this
        }

        fun removeIsFullEpisode(): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            __metadata?.isfullepisode = null
            return this
        }

        fun setAdLoadType(loadType: LoadType): VideoItem {
            if (__metadata == null) {
                __metadata = VideoMetadata.newInstance()
            }
            // The enum's ordinal is sent, so Dynamic becomes "2"; reordering LoadType changes the
            // values reported.
            __metadata?.adloadtype = loadType.ordinal.toString()
            return this
        }

        fun setCredit(creditTitle: String?): VideoItem {
            // Credits live on the item itself rather than in the metadata, so they are not part of
            // the JSON sent to the SDK.
            credits = creditTitle
            return this
        }

        fun setMediaUrl(mediaUrl: String): VideoItem {
            if (__tag == null) {
                __tag = VideoTag.newInstance()
            }
            __tag?.mediaURL = mediaUrl
            // channelName is filled here only if a title was already set; otherwise setTitle fills
            // it later.
            __metadata?.let {
                if (!TextUtils.isEmpty(it.title))
                    __tag?.channelName = it.title + "-" + mediaUrl
            }
            return this
        }
    }
}
