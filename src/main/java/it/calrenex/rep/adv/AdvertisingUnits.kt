/*
 * Gson-mapped, serializable model of the advertising slots in the remote config, where each JSON
 * key maps to one nullable slot. Every display slot wraps an optional Google Mobile Ads setting,
 * while the IMA pre-roll slot holds a base URL and query parameters. ImaPreroll.getFeedUrl passes
 * these to the companion's composeUrl to build the request URL.
 */
package it.calrenex.rep.adv

import com.google.gson.annotations.SerializedName
import it.calrenex.rep.adv.model.GoogleMobileAdv
import java.io.Serializable

data class AdvertisingUnits(
    @SerializedName("ima-preroll")
    val imaPreroll: ImaPreroll?,
    @SerializedName("interstitial")
    val interstitial: AdvertisingUnit?,
    @SerializedName("page-middle")
    val pageMiddle: AdvertisingUnit?,
    @SerializedName("page-middle-rep")
    val pageMiddleRep: AdvertisingUnit?,
    @SerializedName("page-top")
    val pageTop: AdvertisingUnit?,
    @SerializedName("page-floor")
    val pageFloor: AdvertisingUnit?

) : Serializable {

    data class AdvertisingUnit(
        @SerializedName("googleMobileAds")
        val googleMobileAds: GoogleMobileAdv?
    ) : Serializable


    data class ImaPreroll(
        @SerializedName("url")
        val url: String?,
        @SerializedName("url_params")
        val urlParams: HashMap<String, String>
    ) : Serializable {
        /**
         * Returns null only when url is null, because urlParams is declared non-null.
         */
        fun getFeedUrl(): String? {
            return composeUrl(url, urlParams)
        }
    }

    companion object {

        /**
         * Appends every pair as "key=value" after a "?", joined by "&", with no encoding. Pair
         * order follows the HashMap's iteration order. For example, "feed" with {a=1} gives
         * "feed?a=1".
         */
        fun composeUrl(url: String?, urlParams: HashMap<String, String>?): String? {
            url ?: return null
            var endUrl = url
            // joinToString always writes the "?" prefix, so a non-null but empty map turns "feed"
            // into "feed?".
            endUrl = if(urlParams != null){
                endUrl.plus(urlParams.keys.map {
                    urlParams[it]
                    "$it=${urlParams[it]}"
                }.joinToString("&","?"))
            }else{
                endUrl
            }
            return endUrl
        }
    }
}
