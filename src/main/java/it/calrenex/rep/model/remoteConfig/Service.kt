/*
 * Describes one configurable app service, with Gson field-name mappings. Its getters derive values
 * from the raw fields on each read: a feed URL with an encoded query string, drawable ids and
 * selectors from the icon name, tracking parameters, an advertising section and whether the feed
 * is JSON. checkCondition matches the optional condition string against properties read from
 * another object. The companion holds the tag numbers and shared values, and composeUrl is also
 * usable without an instance.
 */
package it.calrenex.rep.model.remoteConfig

import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import it.calrenex.rep.RepApplication
import it.calrenex.rep.extensions.lowercase
import it.calrenex.rep.tracking.WebTrekkUtils
import it.calrenex.rep.utils.Utils
import java.io.Serializable
import java.net.URLEncoder
import java.util.Locale

data class Service(val name: String,
                   val storyboard: Storyboard?,
                   val subservices: Array<Int?>,
                   val tag:Int, val type: Type,
                   val showInterstitial:Boolean?,
                   val icon: String?,
                   private val url: String?,
                   val urlParams: HashMap<String,String>?,
                   var params: HashMap<String,Any?>?,
                   @SerializedName("mime_type_override") val mimeTypeOverride:String?,
                   val condition:String?, val description:String?, @SerializedName("advertising_zone") var advertisingZone:String?, val advSection:String?, val colorBar:String?, val showGrooped:Boolean?, val showLogo:Boolean?, val hasHoroscope:Boolean?, val darkLayout:Boolean?, @SerializedName("tracking_id") var trackingId:String?, @SerializedName("tracking_page_type") var trackingPageType:String?) : Serializable {

    companion object {
        val ROOT = Type.cube
        val SETTINGS = Type.settings

        // tags
        var PAYWALL = 10003
        var LOGIN = 10001
        var REGISTRAZIONE = 10016

        var RIT = 1100
        var REP = 2100
        var RTV = 3100
        var AUDIOVIDEO = 2300
        var HOROSCOPE = 1460
        var METEO = 1410
        var ONBOARDING = 10004
        var RIT_SETTINGS = 1400
        var RTV_SETTINGS = 3400

        val LIVE_SPORT = arrayListOf        ("dashboard-campionato","dashboard-champions")
        var FASTSEARCH = "application/repubblicatv+xml"

        /**
         * Returns null when url is null; otherwise every urlParams entry is appended as key=value,
         * joined with "&" after a "?". For example, url "a" with {q: "x y"} gives "a?q=x+y".
         */
        fun composeUrl(url:String?,urlParams:HashMap<String,String>?):String?{
            var feedUrl:String? = null
            if(url != null) {
                feedUrl = url
                urlParams?.let {
                    feedUrl += (it.keys.map {
                        val urlParam = urlParams[it]
                        // A value containing "$" is passed through unencoded, so it reaches the
                        // URL exactly as configured.
                        val value = if (urlParam?.contains("$") == false) URLEncoder.encode(urlParam, "utf-8") else urlParam
                        return@map it + "=" + value

                    }).joinToString(prefix = "?", separator = "&")
                }
            }
            return feedUrl
        }
    }

    enum class Type{
        face,cube,separator,rep,reptv,textSize,tutorial,weather,parameter,rittopics,reptopics,newsfeed,repaudiovideo,about,exit,settings,webpage,group,info,info_iubenda,horoscope,support,mail,sports,firstPage,favorites, purchase,profile
    }

    enum class Storyboard{
        Tab,RitSectionList,RitNewsfeed,RepNewsfeed,RepTV,RepAudioVideo,PersonalPage,RepTopics,RitTopics,About,Horoscope,Exit,Settings,SettingsDetail,SectionGroup,Weather,WebPage,WebPageIubenda,Mail,TextSizeSetting,Quotidiano,Tutorial ,Cube
    }

    var trackingParams:HashMap<String,String> = HashMap()
        get(){
            // The getter writes into the backing map itself, so each read overwrites cp1, cp3 and
            // cp11 in the same instance and returns that instance.
            val params:HashMap<String,String> = field ?: HashMap()
            trackingPageType?.let {
                params["cp1"] = it
            }
            // For example, with no advertising zones and name "Città", cp3 becomes "app_citta".
            params["cp3"] = "app_" + advertisingSection

            // Tags 2000, 2100, 2200 and 2300 map to the rep service and 4000 to premium. 1460
            // leaves cp11 as it is, and any other tag maps to calrenex.
            when (tag){
                2000,2100,2200,2300   -> params["cp11"] = WebTrekkUtils.LoggedService.rep.tag
                4000                      -> params["cp11"] = WebTrekkUtils.LoggedService.premium.tag
                1460->{}
                else                                    -> params["cp11"] = WebTrekkUtils.LoggedService.calrenex.tag
            }
            return params
        }

    val iconResource:Int?
        get(){
            if(!TextUtils.isEmpty(icon)){
                // The icon name is normalised as "+" to "_plus" and lowercased, so "meteo+" looks
                // up drawable "meteo_plus". Android's getIdentifier returns 0, not null, when no
                // such drawable exists.
                return RepApplication.instance.resources.getIdentifier(icon?.replace("+","_plus")?.lowercase(Locale.getDefault()), "drawable", RepApplication.instance.packageName)
            } else {
                return null
            }
        }
    val iconSelectedResource:Int?
        get(){
            if(!TextUtils.isEmpty(icon)){
                try {
                    // The selected-state drawable shares the normalised name plus "_sel", e.g.
                    // "meteo_plus_sel".
                    val name = icon?.replace("+","_plus")?.lowercase(Locale.getDefault()) + "_sel"
                    return RepApplication.instance.resources.getIdentifier(name, "drawable", RepApplication.instance.packageName)

                } catch (e : Exception){
                    return null
                }
            } else {
                return null
            }
        }
    val iconSelector:StateListDrawable?
        get(){
            if(!TextUtils.isEmpty(icon)){
                // This branch runs only when icon is non-empty, which the !! relies on.
                return Utils.createSelectorForResourceName(RepApplication.instance,icon?.replace("+","_plus")?.lowercase(Locale.getDefault())!!)
            } else {
                return null
            }
        }

    val feedUrl:String?
        get(){
            return composeUrl(url, urlParams)
        }


    /**
     * Checks run in a fixed order and the first that decides wins: mimeTypeOverride, then the
     * serialized urlParams text (keys included), then the url extension. If none decides, the
     * result is true. For example, override "application/rss+xml" gives false whatever the url
     * says.
     */
    val isJson:Boolean get(){

        mimeTypeOverride?.let{
            return !it.contains("xml")
        }
        urlParams?.let {
            if(Gson().toJson(it).contains("json")) return true
            if(Gson().toJson(it).contains("xml"))  return false
        }

        url?.let{
            if(it.contains(".json")) return true
            if(it.contains(".xml"))  return false
        }

        return true

    }

    val advertisingSection:String
        get(){
            // Order of precedence: advertisingZone, then advSection, then a value derived from
            // name.
            advertisingZone?.let{
                return it
            }
            advSection?.let{
                return it
            }
            // For example, "Attualità Estera" becomes "attualita_estera".
            return name.lowercase(Locale.getDefault()).replace(" ","_").replace("ì","i").replace("à","a").replace("è","e").replace("é","e").replace("ò","o").replace("ù","u")
        }


    // condition is a comma-separated list of property=value pairs
    fun checkCondition(sourceObj:Any?):Boolean{
        // The result comes from the first pair whose property reads as non-null, and later pairs
        // are ignored. Pairs without "=" are skipped. A null condition, a null sourceObj or no
        // resolvable pair gives true. For "type=live,x=1", a non-null "type" alone decides the
        // result.
        condition?.let{
            it.split(",").forEach {
                if(it.contains("=")){

                    val search = it.split("=")

                    val filter = search[0]
                    // With "a=b=c" the value compared is "b", since only the first two split parts
                    // are used.
                    val value = search[1]

                    sourceObj?.let{ sourceObj->
                        val pVal = Utils.readPropery(sourceObj,filter)
                        pVal?.let {
                            // The comparison is on string form, so a numeric property 1 matches
                            // "1".
                            return it.toString() == value
                        }
                    }
                }
            }
        }

        return true
    }

}
