/*
 * Wraps the Webtrekk tracking library for the app. init sets its context, server URL, track id,
 * send delay and sampling rate from the remote config. The many track* helpers turn a screen or
 * player event into a page or action request, with a map of parameters keyed by the short codes in
 * the companion. Action paths and media keys carry placeholders such as <face>, [slug] and
 * <profilo_adv>, which are filled in before sending. Every request ends in trackPage or the String
 * form of trackAction; page requests are merged with the device, location, user and date fields
 * from getBaseParameters, while action requests carry only the caller's extra parameters.
 * trackPageOpen can first ask KruxManager for a section path and turn it into cg1–cg5 through
 * getKruxParams before the page goes out.
 */
package it.calrenex.rep.tracking

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.webtrekk.android.tracking.Webtrekk

import it.calrenex.rep.R
import it.calrenex.rep.RepApplication
import it.calrenex.rep.model.apnProfile.LoginParams
import it.calrenex.rep.model.remoteConfig.RemoteConfig
import it.calrenex.rep.model.remoteConfig.Service
import it.calrenex.rep.networking.retrofitService.ApnGatewayServices
import it.calrenex.rep.persistence.PreferencesManager
import it.calrenex.rep.tracking.krux.KruxManager
import it.calrenex.rep.utils.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Holds no state of its own; all behaviour lives in the companion object, and the nested enums
 * supply the values placed in the tracked paths and parameters.
 */
class WebTrekkUtils {

    /**
     * Each face string replaces FACE_PLACEHOLDER in an Action path, e.g. trackFaceShift with RTv
     * sends app.larepubblica.calrenex/action/brand/swipe/rtv.
     */
    enum class Face(val face:String) {
        Rit("rit"),
        Rep("rep"),
        RTv("rtv"),
        RPlus("rpl")
    }
    /**
     * trackPageOpen stores the tag of the chosen section in cp62.
     */
    enum class Section(val tag:String) {
        Cubo("cubo"),
        Rit("repit"),
        Rep("rep"),
        RTv("reptv"),
        RPlus("repplus")
    }
    /**
     * trackPage writes the chosen tag into cp2 after getBaseParameters has set it to fromDefault,
     * so the caller's origin is the value sent; fromDefault shares its "no-ref" text with
     * MediaRef.noRef.
     */
    enum class FromOrigin(val tag:String) {
        fromPush("app_push"),
        fromRicerca("app_ricerca"),
        fromGoogleIndex("from_google_index"),
        fromAppToday("app_today-widget"),
        fromAppWatch("app_watch"),
        fromAppCar("app_car"),
        fromAppTv("app_tv"),
        fromMenu("app_menu"),
        fromPreferiti("app_preferiti"),
        fromAppHeader("app_header"),
        fromDefault("no-ref")
    }
    /**
     * ContentDetail's value is the one getBaseParameters checks: when a caller's cp1 equals
     * "dettaglio_content", the page also gets cp15 "content".
     */
    enum class DetailType(val detail:String) {
        VideoDetail("dettaglio_video"),
        AudioDetail("dettaglio_audio"),
        ContentDetail("dettaglio_content"),
        ArticleDetail("dettaglio_articolo"),
        SerieVideo("homepage_serie_video"),
        SerieAudio("homepage_serie_audio"),
        PhotoDetail("dettaglio_foto"),
        OtherDetail("dettaglio_altro"),
        AudioList("lista_audio"),
        SectionHP("homepage_sezione")
    }
    /**
     * trackMedia puts the caller's reference into ck24 on videoInit without substituting anything,
     * so the <face> text in next, which equals FACE_PLACEHOLDER, is sent as written unless the
     * caller replaces it first.
     */
    enum class MediaRef(val tag:String) {
        noRef("no-ref"),
        replay("video.replay"),
        resume("video.resume"),
        next("autonext<face>"),
    }
    enum class LoggedService(val tag:String) {
        calrenex("calrenex.it"),
        premium("premium"),
        rep("rep"),
    }
    /**
     * The adv entries carry <profilo_adv>, which trackMedia fills with the item's advSection. The
     * other entries go into mk unchanged.
     */
    enum class PlayerAction(val action:String) {
        advSkip("adv.skip.preroll.app_<profilo_adv>"),
        advStart("adv.start.preroll.app_<profilo_adv>"),
        advEnd("adv.end.preroll.app_<profilo_adv>"),
        advError("adv.error"),
        videoCinemaMode("video.fullscreen.true"),
        videoPipMode("video.fullscreen.false"),
        videoPlay("play"),
        videoPause("pause"),
        videoStop("eof"),
        videoInit("init"),
        videoSeek("seek"),
        videoPos("pos")
    }
    /**
     * trackGoToRegister and trackPaywall send the constant's name, e.g. app_salva, under ck7.
     */
    enum class ActionEvent {
        app_abbonati,
        app_salva,
        app_commenti,
        app_notifiche,
        app_rating,
        app_set_locale,
        app_int_locale,
        app_dettaglio_articolo,
        app_audio,
    }

    /**
     * Paths containing FACE_PLACEHOLDER are filled by the matching helper before sending; the
     * others go through trackAction(Context, Action) as they stand. trackMedia uses AUDIOVIDEO as
     * the page id of media requests rather than as an action name.
     */
    enum class Action(val track: String) {
        AUDIOVIDEO("app.larepubblica.calrenex"),
        START("app.larepubblica.calrenex/action/start"),
        BACKGROUND("app.larepubblica.calrenex/action/background"),
        RESUME("app.larepubblica.calrenex/action/resume"),
        FACEFIRSTSELECT("app.larepubblica.calrenex/action/brand/select/$FACE_PLACEHOLDER"),
        FACESHIFT("app.larepubblica.calrenex/action/brand/swipe/$FACE_PLACEHOLDER"),
        FACESELECT("app.larepubblica.calrenex/action/brand/change/$FACE_PLACEHOLDER"),
        FACETAP("app.larepubblica.calrenex/action/brand/tap/$FACE_PLACEHOLDER"),
        RPLUS_CLICK("app.larepubblica.faccia.rpl.click"),
        PUSH_ON("app.larepubblica.calrenex/action/push/$FACE_PLACEHOLDER/on"),
        PUSH_OFF("app.larepubblica.calrenex/action/push/$FACE_PLACEHOLDER/off"),
        SHARE("app.larepubblica.calrenex/action/$FACE_PLACEHOLDER/share"),
        SAVE("app.larepubblica.calrenex/action/$FACE_PLACEHOLDER/save"),
        REGISTER("app.larepubblica.calrenex/wall/$FACE_PLACEHOLDER/registration"),
        PAYWALL("app.larepubblica.calrenex/wall/$FACE_PLACEHOLDER/payment"),
        TEXT_SIZE_UP("app.larepubblica.calrenex/action/font/change/plus"),
        TEXT_SIZE_DOWN("app.larepubblica.calrenex/action/font/change/minus"),
        WRITE_TO_NEWSROOM("app.larepubblica.calrenex/action/contact/newsroom"),
        WRITE_TO_HELPDESK("app.larepubblica.calrenex/action/contact/help"),
        LOCALEDITION_SET("app.larepubblica.calrenex/action/repit/edition/select/$FACE_PLACEHOLDER"),
        MIGRATION_DOWNLOAD("app.larepubblica.calrenex/action/migration/from-rit/download"),
        MIGRATION_LATER("app.larepubblica.calrenex/action/migration/from-rit/later"),
    }

    companion object {
        /**
         * trackPageOpen swaps this marker in a service tracking id for the asset slug, or for an
         * empty string when there is no asset or no slug.
         */
        private const val SLUG_PLACEHOMDER = "[slug]"
        const val FACE_PLACEHOLDER = "<face>"
        private const val ADV_SECTION_PLACEHOLDER = "<profilo_adv>"
        /**
         * Sent in cs7, cs8 and cs9 when the device name, Android version or network operator name
         * comes back empty.
         */
        const val UNKNOWN_VAL = "unknown"
        /**
         * The constants from here on are the parameter keys written into the maps sent with pages
         * and actions; the comments in getBaseParameters and trackPageOpen note what several of
         * them hold.
         */
        const val VOL = "vol"
        const val MUT = "mut"
        const val MT1 = "mg1"
        const val MT2 = "mg2"
        const val MT3 = "mg3"
        const val MT4 = "mg4"
        const val MT5 = "mg5"
        const val MI = "mi"
        const val MK = "mk"
        const val CG1 = "cg1"
        const val CG2 = "cg2"
        const val CG3 = "cg3"
        const val CG4 = "cg4"
        const val CG5 = "cg5"
        const val CK7 = "ck7"
        const val CK14 = "ck14"
        const val CK15 = "ck15"
        const val CK16 = "ck16"
        const val CK17 = "ck17"
        const val CK18 = "ck18"
        const val CK19 = "ck19"
        const val CK20 = "ck20"
        const val CK21 = "ck21"
        const val CK22 = "ck22"
        const val CK23 = "ck23"
        const val CK24 = "ck24"
        const val CK25 = "ck25"
        const val CK26 = "ck26"
        const val CK27 = "ck27"
        const val CK28 = "ck28"
        const val CK29 = "ck29"
        const val CK34 = "ck34"
        const val CK35 = "ck35"
        const val CK36 = "ck36"
        const val CK37 = "ck37"
        const val CK38 = "ck38"
        const val CK39 = "ck39"
        const val CK40 = "ck40"
        const val CK41 = "ck41"
        const val CK42 = "ck42"
        const val CS3  = "cs3"
        const val CS4  = "cs4"
        const val CS7  = "cs7"
        const val CS8  = "cs8"
        const val CS9  = "cs9"
        const val CS11 = "cs11"
        const val CS12 = "cs12"
        const val CS13 = "cs13"
        const val CS14 = "cs14"
        const val CS16 = "cs16"
        const val CP1 = "cp1"
        const val CP2 = "cp2"
        const val CP3 = "cp3"
        const val CP4 = "cp4"
        const val CP6 = "cp6"
        const val CP7 = "cp7"
        const val CP10 = "cp10"
        const val CP11 = "cp11"
        const val CP12 = "cp12"
        const val CP13 = "cp13"
        const val CP15 = "cp15"
        const val CP16 = "cp16"
        const val CP17 = "cp17"
        const val CP18 = "cp18"
        const val CP19 = "cp19"
        const val CP60 = "cp60"
        const val CP61 = "cp61"
        const val CP62 = "cp62"
        const val CP32 = "cp32"
        const val CP33 = "cp33"
        const val CP34 = "cp34"
        const val CP41 = "cp41"
        const val CP42 = "cp42"
        const val CP43 = "cp43"
        const val CP44 = "cp44"
        const val CP45 = "cp45"
        const val CP46 = "cp46"
        const val CP47 = "cp47"
        const val CP48 = "cp48"
        const val CP49 = "cp49"
        const val CP54 = "cp54"
        const val BW = "bw"
        const val CD = "cd"

        /**
         * logging must be non-null, since the !! throws a NullPointerException otherwise. The send
         * delay from the config is multiplied by 1000 before being handed over, so a value of 5
         * becomes 5000.
         */
        fun init(context: Context, remoteConfig: RemoteConfig, logging: Boolean?) {
            Webtrekk.setContext(context)

            Webtrekk.setServerUrl(remoteConfig.config.webtrekkUrl)
            Webtrekk.setTrackId(remoteConfig.config.webtrekkId)
            Webtrekk.setSendDelay(remoteConfig.config.webtrekkSendDelay * 1000)
            Webtrekk.setSamplingRate(remoteConfig.config.webtrekkSamplingRate)
            Webtrekk.setLoggingEnabled(false)
            Webtrekk.setLoggingEnabled(logging!!)
        }

        /**
         * Both lifecycle hooks pass the activity straight to Webtrekk.
         */
        fun activityStart(activity: Activity) {
            Webtrekk.activityStart(activity)
        }

        fun activityStop(activity: Activity) {
            Webtrekk.activityStop(activity)
        }

        /**
         * trackStart, trackBackground and trackResume send fixed action paths through
         * trackAction(Context, Action), which adds no extra parameters.
         */
        fun trackStart(context: Context) {
            WebTrekkUtils.trackAction(context, Action.START)
        }

        fun trackBackground(context: Context) {
            WebTrekkUtils.trackAction(context, Action.BACKGROUND)
        }

        fun trackResume(context: Context) {
            WebTrekkUtils.trackAction(context, Action.RESUME)
        }

        fun trackFaceShift(context: Context, face:Face) {
            WebTrekkUtils.trackAction(context, Action.FACESHIFT.track.replace(FACE_PLACEHOLDER, face.face))
        }

        fun trackFaceSelect(context: Context, face:Face) {
            WebTrekkUtils.trackAction(context, Action.FACESELECT.track.replace(FACE_PLACEHOLDER, face.face))
        }

        fun trackFaceTap(context: Context, face:Face) {
            WebTrekkUtils.trackAction(context, Action.FACETAP.track.replace(FACE_PLACEHOLDER, face.face))
        }

        fun trackFaceFirstSelect(context: Context, face:Face) {
            WebTrekkUtils.trackAction(context, Action.FACEFIRSTSELECT.track.replace(FACE_PLACEHOLDER, face.face))
        }

        /**
         * The edition string goes where FACE_PLACEHOLDER sits, e.g. "abc" gives
         * app.larepubblica.calrenex/action/repit/edition/select/abc.
         */
        fun trackSetLocalEdition(context: Context, localEdition:String) {
            WebTrekkUtils.trackAction(context, Action.LOCALEDITION_SET.track.replace(FACE_PLACEHOLDER, localEdition))
        }

        /**
         * A null arg replaces the placeholder with an empty string, so the path becomes
         * app.larepubblica.calrenex/action/push//on; trackPushOff and the share, save, register
         * and paywall helpers below follow the same rule.
         */
        fun trackPushOn(context: Context, arg:String?) {
            WebTrekkUtils.trackAction(context, Action.PUSH_ON.track.replace(FACE_PLACEHOLDER, arg ?: ""))
        }

        fun trackPushOff(context: Context, arg:String?) {
            WebTrekkUtils.trackAction(context, Action.PUSH_OFF.track.replace(FACE_PLACEHOLDER, arg ?: ""))
        }

        fun trackStartAudio(context: Context) {
        }

        fun trackStartVideo(context: Context) {
        }

        fun trackShare(context: Context, face:String?) {
            WebTrekkUtils.trackAction(context, Action.SHARE.track.replace(FACE_PLACEHOLDER, face ?: ""))
        }

        fun trackSave(context: Context, face:String?) {
            WebTrekkUtils.trackAction(context, Action.SAVE.track.replace(FACE_PLACEHOLDER, face ?: ""))
        }

        fun trackTextSizeUp(context: Context) {
            WebTrekkUtils.trackAction(context, Action.TEXT_SIZE_UP)
        }

        fun trackTextSizeDown(context: Context) {
            WebTrekkUtils.trackAction(context, Action.TEXT_SIZE_DOWN)
        }

        /**
         * With an appEvent the map holds ck7 set to its name, e.g. app_abbonati; without one an
         * empty map is passed and the action carries no parameters at all.
         */
        fun trackGoToRegister(context: Context, face:String?, appEvent: ActionEvent? = null) {
            val map = HashMap<String, String>()
            appEvent?.run { map.put(CK7, name)}

            WebTrekkUtils.trackAction(context, Action.REGISTER.track.replace(FACE_PLACEHOLDER, face ?: ""), extraParameters = map)
        }

        fun trackWriteToNewsroom(context: Context) {
            WebTrekkUtils.trackAction(context, Action.WRITE_TO_NEWSROOM)
        }

        fun trackWriteToHelp(context: Context) {
            WebTrekkUtils.trackAction(context, Action.WRITE_TO_HELPDESK)
        }

        /**
         * Same parameter handling as trackGoToRegister, sent on the payment wall path.
         */
        fun trackPaywall(context: Context, face:String?, appEvent: ActionEvent? = null) {
            val map = HashMap<String, String>()
            appEvent?.run { map.put(CK7, name)}

            WebTrekkUtils.trackAction(context, Action.PAYWALL.track.replace(FACE_PLACEHOLDER, face ?: ""), extraParameters = map)
        }

        fun trackRplusClick(context: Context) {
            WebTrekkUtils.trackAction(context, Action.RPLUS_CLICK)
        }

        fun trackMigrationDownload(context: Context) {
            WebTrekkUtils.trackAction(context, Action.MIGRATION_DOWNLOAD)
        }

        fun trackMigrationLater(context: Context) {
            WebTrekkUtils.trackAction(context, Action.MIGRATION_LATER)
        }

        /**
         * Uses the enum's track string as the action name and the default page id from
         * getBasePrefix, with no extra parameters.
         */
        fun trackAction(context: Context, action: Action) {
            WebTrekkUtils.trackAction(context, action.track)
        }

        /**
         * Nothing is sent when service or its trackingId is null. The tracking id becomes the page
         * name after the slug substitution, and the service's trackingParams map collects cp62,
         * cp12/cp13 and cp32/cp33 before the page is sent.
         */
        fun trackPageOpen(context: Context, service: Service?, section:Section, from:FromOrigin, assetResponse: it.calrenex.rep.model.newsfeed.fastsearch.Response? = null, pubdate: Date? = null, tags:String? = null) {
            service?.trackingId?.run {
                // For a tracking id "x/[slug]" and slug "abc", the page name is "x/abc".
                val tracking = this.replace(WebTrekkUtils.SLUG_PLACEHOMDER, assetResponse?.slug ?: "")
                val map = service.trackingParams

                //cp62 sezione news
                map[WebTrekkUtils.CP62] = section.tag
                //cp12 data di pubblicazione (formato yyyy-mm-dd)
                pubdate?.run {
                    // cp12 uses Locale.ENGLISH so the digits do not depend on the device locale;
                    // cp13 holds whatever Utils.daysBetweenDate returns for the same date, as
                    // text.
                    map[WebTrekkUtils.CP12] = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(this)
                    map[WebTrekkUtils.CP13] = Utils.daysBetweenDate(this).toString()
                }
                //cp32 tags separati da virgola e cp33 primo tag
                tags?.run {
                    // For "a,b,c" cp32 is "a,b,c" and cp33 is "a"; an empty string splits into one
                    // empty element, so both keys are stored as empty strings.
                    val list = split(",")
                    if (list.isNotEmpty()) {
                        map[WebTrekkUtils.CP32] = tags
                        map[WebTrekkUtils.CP33] = list.first()
                    }
                }

                // When Krux is configured the page is sent from KruxManager's callback, with
                // cg1–cg5 added only for a non-null response. The return then leaves
                // trackPageOpen, so the direct trackPage call below does not send the same page a
                // second time.
                PreferencesManager.getRemoteConfig(context).config.kruxConfig?.run {
                    KruxManager(context, this).getKruxUrl(tracking) { response ->
                        if (response != null) {
                            // putAll replaces any cg keys already present in the map with the
                            // levels from the Krux section path.
                            map.putAll(WebTrekkUtils.getKruxParams(response.sectionRawPath))
                        }
                        WebTrekkUtils.trackPage(context, tracking, from = from, extraParameters = map)
                    }
                    return
                }
                // Reached only when the remote config has no Krux config.
                WebTrekkUtils.trackPage(context, tracking, from = from, extraParameters = map)

            }

        }

        /**
         * Sends the media event with MediaRef.noRef as the reference.
         */
        fun trackMedia(context: Context, videoItem: NielsenUtils.VideoItem?, mediaAction: PlayerAction, position: Int? = 0) {
            trackMedia(context, videoItem, mediaAction, MediaRef.noRef.tag, position = position)
        }

        /**
         * Nothing is sent for a null videoItem. Each call builds a fresh map and sends it as a
         * page request whose page id is Action.AUDIOVIDEO.track. The ck14–ck42 keys are added only
         * for videoInit, while vol, mut and mk go with every action.
         */
        fun trackMedia(context: Context, videoItem: NielsenUtils.VideoItem?, mediaAction: PlayerAction, mediaRef: String, position: Int? = 0) {
            videoItem?.run {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Music-stream volume as a percentage: a current volume of 7 out of 15 gives
                // 46.67, which %.0f formats as "47".
                val volume: Float = currentVolume.toFloat() / maxVolume * 100 //0 -> 100%
                // Mute is true only when the current volume is 0, since any nonzero step gives a
                // percentage far above this threshold.
                val isMute = volume < 0.000001
                val volStr = String.format("%.0f", volume)
                // The metadata length is truncated to Int; missing metadata or length gives 0,
                // which keeps mg2 out of the map.
                val duration = metadata?.length?.toInt() ?: 0

                val params = HashMap<String,String>().apply {
                    put(VOL, volStr)
                    put(MUT, isMute.toString())
                    if (!checkIsAd() && duration > 0)
                        put(MT2, duration.toString())
                    // The elvis binds before the comparison, so this reads (position ?: 0) > 0;
                    // ads and positions of 0 or null leave mg1 unset here.
                    if (!checkIsAd() && position ?: 0 > 0)
                        put(MT1, position.toString())
                    // These puts run after the duration and position, so a non-null videolivello1
                    // or videolivello2 replaces the mg1 or mg2 value set just above.
                    wtData?.wtTree?.videolivello1.run { this?.run { put(MT1, this);  } }
                    wtData?.wtTree?.videolivello2.run { this?.run { put(MT2, this);  } }
                    wtData?.wtTree?.videolivello3.run { this?.run { put(MT3, this);  } }
                    wtData?.wtTree?.videolivello4.run { this?.run { put(MT4, this);  } }
                    wtData?.wtTree?.videolivello5.run { this?.run { put(MT5, this);  } }
                    wtData?.wtTitle.run { this?.run { put(MI, this);  } }

                    if (mediaAction == PlayerAction.videoInit) {
                        articleUrl?.run { put(CK14, replace("https://", "").replace("http://", "")) }
                        put(CK15, "app")
                        put(CK16, "native")
                        put(CK17, "native")
                        put(CK18, if (isLive) "live" else "ondemand")
                        put(CK19, "false")
                        put(CK20, "false")
                        put(CK21, "false")
                        put(CK22, "false")
                        put(CK23, "1")
                        put(CK24, mediaRef)
                        credits?.run { put(CK25, this) }
                        put(CK26, "none")
                        put(CK27, "none")
                        put(CK28, "false")
                        // An advSection "abc" gives ck29 "app_abc"; a null one leaves ck29 out.
                        advSection?.run { put(CK29, "app_$this") }
                        put(CK34, "x01")
                        trackingPageType?.run { put(CK35, this) }
                        put(CK36, "app")
                        put(CK37, if (free) "free" else "premium")
                        put(CK38, if (isVideo) "video" else "audio")
                        put(CK39, "none")
                        put(CK40, "tvmanager")
                        put(CK41, "larepubblica")
                        playlistTitle?.run { put(CK42, this)  }
                    }

                    // Only the adv actions contain the placeholder. For example, advStart with
                    // advSection "abc" gives "adv.start.preroll.app_abc". A null advSection leaves
                    // "adv.start.preroll.app_", and the other actions pass through unchanged.
                    put(MK, mediaAction.action.replace(ADV_SECTION_PLACEHOLDER, advSection ?: ""))
                }
                // The empty action makes trackAction send a page request with AUDIOVIDEO's path as
                // page id, and getActionParameters adds nothing to params.
                WebTrekkUtils.trackAction(context, "", Action.AUDIOVIDEO.track, extraParameters = params)
            }
        }

        /**
         * Returns the first run of four or more digits that fits one of three shapes, found by
         * scanning the URL from left to right: "-12345/" gives 12345, "/12345/7" at the end gives
         * 12345, and "12345-" gives 12345. Only one group of the alternation is filled per match.
         * A URL with no such run returns an empty string.
         */
        fun getArticleId(url:String): String {
            val pattern = Pattern.compile("-(\\d{4,})/|/(\\d{4,})/\\d+$|(\\d{4,})-")
            val matcher = pattern.matcher(url)
            if (matcher.find()) {
                val s1 = matcher.group( 1)
                val s2 = matcher.group( 2)
                val s3 = matcher.group( 3)
                return when {
                    !TextUtils.isEmpty(s1) -> s1
                    !TextUtils.isEmpty(s2) -> s2
                    !TextUtils.isEmpty(s3) -> s3
                    else -> ""
                }
            }
            return ""
        }

        private fun trackPage(context: Context, action: String, pageId: String = getBasePrefix(context), from:FromOrigin = FromOrigin.fromDefault, extraParameters: Map<String, String>? = null) {
            val params = getBaseParameters(context, extraParameters).toMutableMap().apply {
                put(CP2, from.tag)
            }

            val alAction = action.replace("https://", "http://")

            Log.d("WEBTREKK", "page $alAction ${Gson().toJson(params)}")
            Webtrekk.trackPage(alAction, params)
        }

        /**
         * A null or empty action sends a page request under pageId, otherwise an action under
         * pageId. In both cases the map holds only the caller's extra parameters, since
         * getActionParameters adds none.
         */
        fun trackAction(context: Context, action: String?, pageId: String = getBasePrefix(context), fromOrigin:FromOrigin = FromOrigin.fromDefault, extraParameters: Map<String, String>? = null) {
            val params = getActionParameters(context, extraParameters).toMutableMap()

            Log.d("WEBTREKK", "$action $pageId ${Gson().toJson(params)}")
            if (TextUtils.isEmpty(action))
                Webtrekk.trackPage(pageId, params)
            else
                Webtrekk.trackAction(pageId, action, params)
        }

        /**
         * Starts from a new mutable copy of the extra parameters, so the caller's map is left as
         * it is, then writes the base keys over it; an extra key with the same name, such as cp2,
         * is replaced by the base value.
         */
        private fun getBaseParameters(context: Context, extraParameters: Map<String, String>?): Map<String, String> {
            val result = extraParameters?.toMutableMap() ?: mutableMapOf()
            // The login map supplies the hash for cs16, the connection type for cp41 and the idfa
            // value for cp60.
            val params = ApnGatewayServices.getLoginMapParams(context, LoginParams())
            //cs7 nome del device
            val deviceName = getDeviceName()
            result[WebTrekkUtils.CS7] = if (TextUtils.isEmpty(deviceName)) WebTrekkUtils.UNKNOWN_VAL else deviceName
            //cs8 la versione di Android
            val androidVersion = getAndroidVersion()
            result[WebTrekkUtils.CS8] = if (TextUtils.isEmpty(androidVersion)) WebTrekkUtils.UNKNOWN_VAL else androidVersion
            //cs9 operatore della rete mobile
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val network = tm.networkOperatorName
            result[WebTrekkUtils.CS9] = if (TextUtils.isEmpty(network)) WebTrekkUtils.UNKNOWN_VAL else network
            //cs16 hash dei parametri di login
            result[WebTrekkUtils.CS16] = params.hash

            //dati di geolocalizzazione
            var nationLocation = "consenso_negato"
            var regionLocation = "consenso_negato"
            var provinceLocation = "consenso_negato"
            var cityLocation = "consenso_negato"

            //no location permesion alcun dato cs11, cs12, cs13, cs14
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //geolocalizzazione consentita
                nationLocation = "n/a"
                regionLocation = "n/a"
                provinceLocation = "n/a"
                cityLocation = "n/a"

                // Location fields end in one of three states: "consenso_negato" without the coarse
                // location permission, "n/a" with permission but no last known location, and
                // "null" for a field missing from a known location. An exception while reading
                // keeps the fields already copied.
                RepApplication.instance.lastKnownLocation?.run {
                    try {
                        nationLocation = this.nation ?: "null"
                        regionLocation = this.region ?: "null"
                        provinceLocation = this.province ?: "null"
                        cityLocation = this.city ?: "null"
                    } catch (ex:Exception) {
                        //restano i dati già letti
                    }
                }
            }

            //cs11 nazione
            result[WebTrekkUtils.CS11] = nationLocation
            //cs12 regione
            result[WebTrekkUtils.CS12] = regionLocation
            //cs13 provincia
            result[WebTrekkUtils.CS13] = provinceLocation
            //cs14 città
            result[WebTrekkUtils.CS14] = cityLocation
            //cs3 versione app
            result[WebTrekkUtils.CS3]  = "2.3.3"
            //cs4 codice versione app
            result[WebTrekkUtils.CS4]  = 241.toString()
            //cp2 referrer
            result[WebTrekkUtils.CP2]  = FromOrigin.fromDefault.tag
            //cp10 profilato/non profilato
            result[WebTrekkUtils.CP10] = if (RepApplication.instance.loggedInUser?.isLogged == true) "loggato" else "non loggato"
            //cd hashid dell'utente
            RepApplication.instance.loggedInUser?.profile?.hashId.run { this?.run { result[WebTrekkUtils.CD] =  this } }
            //cp45 stato premium
            result[WebTrekkUtils.CP45] = if (RepApplication.instance.loggedInUser?.isPremium == true) "stato-on" else "stato-off"
            // cp46 to cp49 take the logged-in user's value, or a fixed "no-..." label when there
            // is no user or the value is null or empty.
            result[WebTrekkUtils.CP46] = if (TextUtils.isEmpty(RepApplication.instance.loggedInUser?.serviceType)) "no-service" else RepApplication.instance.loggedInUser!!.serviceType!!
            result[WebTrekkUtils.CP47] = if (TextUtils.isEmpty(RepApplication.instance.loggedInUser?.promoId)) "no-promo" else RepApplication.instance.loggedInUser!!.promoId!!
            result[WebTrekkUtils.CP48] = if (TextUtils.isEmpty(RepApplication.instance.loggedInUser?.productId)) "no-product" else RepApplication.instance.loggedInUser!!.productId!!
            result[WebTrekkUtils.CP49] = if (TextUtils.isEmpty(RepApplication.instance.loggedInUser?.profile?.userType)) "no-user" else RepApplication.instance.loggedInUser!!.profile!!.userType!!
            result[WebTrekkUtils.CP49] = if (TextUtils.isEmpty(RepApplication.instance.loggedInUser?.profile?.userType)) "no-user" else RepApplication.instance.loggedInUser!!.profile!!.userType!!
            result[WebTrekkUtils.CS16] = params.hash
            //cp41 tipo di connessione
            result[WebTrekkUtils.CP41] = params.connection_type
            //cp42 orientamento del device
            result[WebTrekkUtils.CP42] = RepApplication.instance.getString(R.string.orientation)
            //cp54 application id
            result[WebTrekkUtils.CP54] = "it.elemedia.calrenex.it.android"
            //cp18 giorno della settimana
            val dayOfWeek = SimpleDateFormat("EEE", Locale.ITALY).format(Date())
            // Abbreviated weekday of the current date, in Italian, as given by the EEE pattern.
            result[WebTrekkUtils.CP18] = dayOfWeek
            //cp19 settimana dell’anno
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // Week of the year from the default Calendar, whose locale decides on which day a week
            // begins.
            result[WebTrekkUtils.CP19] = calendar[Calendar.WEEK_OF_YEAR].toString()
            //cp34 default "app" indica che siamo in app
            result[WebTrekkUtils.CP34] = "app"
            //cp60 identificativo IDFA
            result[WebTrekkUtils.CP60] = params.idfa
            //cp4 default
            result[WebTrekkUtils.CP4] = "no-refresh"
            //cp61 nome app
            result[WebTrekkUtils.CP61] = RepApplication.instance.getString(R.string.app_name)

            // No base key sets cp1, so it can only come from the extra parameters; a caller
            // passing DetailType.ContentDetail.detail as cp1 also gets cp15 "content".
            if (result[WebTrekkUtils.CP1] == "dettaglio_content") {
                result[WebTrekkUtils.CP15] = "content"
            }

            return result
        }

        /**
         * Returns a copy of the extra parameters, or an empty map when they are null.
         */
        private fun getActionParameters(context: Context, extraParameters: Map<String, String>?): Map<String, String> {
            val result = extraParameters?.toMutableMap() ?: mutableMapOf()
            ApnGatewayServices.getLoginMapParams(context, LoginParams())

            return result
        }

        /**
         * Splits a section path into cumulative levels. "/politica/estero/" loses one trailing and
         * one leading slash, giving cg1 "politica" and cg2 "politica - estero". A null section
         * returns an empty map, an empty string gives cg1 "", and segments after the fifth are
         * ignored.
         */
        fun getKruxParams(section:String?): HashMap<String, String> {
            val params = HashMap<String, String>()
            section?.run {
                var sectionNoSlash = if (this.endsWith("/")) substringBeforeLast("/") else this
                // The check reads the original string; removing a trailing slash never changes how
                // it starts, so the result is the same.
                if (startsWith("/"))
                    sectionNoSlash = sectionNoSlash.substringAfter("/")

                val sectionParts = sectionNoSlash.split("/")
                if (sectionParts.isNotEmpty())
                    params[WebTrekkUtils.CG1] = sectionParts[0]
                if (sectionParts.size > 1)
                    params[WebTrekkUtils.CG2] = sectionParts[0] + " - " + sectionParts[1]
                if (sectionParts.size > 2)
                    params[WebTrekkUtils.CG3] = sectionParts[0] + " - " + sectionParts[1] + " - " + sectionParts[2]
                if (sectionParts.size > 3)
                    params[WebTrekkUtils.CG4] = sectionParts[0] + " - " + sectionParts[1] + " - " + sectionParts[2] + " - " + sectionParts[3]
                if (sectionParts.size > 4)
                    params[WebTrekkUtils.CG5] = sectionParts[0] + " - " + sectionParts[1] + " - " + sectionParts[2] + " - " + sectionParts[3] + " - " + sectionParts[4]
            }

            return params
        }

        /**
         * Builds the default page id from the version name. For example, "2.3.3" gives
         * "app.Calrenex.2_3_3". An empty version name gives "app.Calrenex.", and a failed
         * package lookup returns "".
         */
        fun getBasePrefix(context: Context):String {
            var prefix = ""
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val version:String = if (!TextUtils.isEmpty(packageInfo.versionName)) packageInfo.versionName.replace(".", "_") else ""
                //snippet x webtrekk
                prefix = "app.Calrenex." + version
            } catch (e: PackageManager.NameNotFoundException) {

            }
            return prefix
        }

        /**
         * Adds the manufacturer in front unless the model already starts with it (case-sensitive),
         * then turns spaces and dots into underscores and lowercases: manufacturer "Maker" with
         * model "Tab 5.1" gives "maker_tab_5_1".
         */
        private fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            var model = Build.MODEL
            if (!model.startsWith(manufacturer))
                model = "$manufacturer $model"

            return model.replace(" ", "_").replace(".", "_").toLowerCase()
        }

        /**
         * A release such as "8.1.0" becomes "8_1_0".
         */
        private fun getAndroidVersion(): String {
            val release = Build.VERSION.RELEASE
            return release.replace(" ", "_").replace(".", "_").toLowerCase()
        }

        /**
         * Null or empty input gives an empty string; otherwise only spaces become underscores
         * before lowercasing, so "A.B c" gives "a.b_c".
         */
        private fun replaceDotSpace(input:String?): String {
            if (TextUtils.isEmpty(input))
               return ""

            return input!!.replace(" ", "_").toLowerCase()
        }
    }
}
