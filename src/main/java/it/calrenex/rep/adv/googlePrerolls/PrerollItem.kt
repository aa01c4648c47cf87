/*
 * Builds Google IMA pre-roll request URLs. Each item reads the pre-roll unit from the stored
 * remote config and fills its random and timestamp placeholders when the URL is read. The
 * companion fills referrer and description placeholders and builds a Bundle of custom targeting
 * from the stored IDFA and a section name. addCustomParams merges such a Bundle into the URL's
 * cust_params query value. It decodes the query with splitQuery, extends cust_params, and
 * re-encodes the whole query with serializeQuery.
 */
package it.calrenex.rep.adv.googlePrerolls

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import it.calrenex.rep.RepApplication
import it.calrenex.rep.adv.AdvertisingUnits
import it.calrenex.rep.persistence.PreferencesManager
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Random

class PrerollItem : Serializable {

    /**
     * Read once when the item is created, so config saved later does not reach this instance.
     */
    @Suppress("HasPlatformType")
    private var preroll = PreferencesManager.getRemoteConfig(RepApplication.instance).config.advertisingUnits.imaPreroll

    val urlWithRand9 : String? get() {
         // Because let is inline, its returns leave the getter itself. Control reaches return null
         // only when preroll or its feed URL is null.
         preroll?.getFeedUrl()?. let {
             url ->
             if (TextUtils.isEmpty(url))
                 return ""
             val random = Random()
             // nextInt gives 0..899999999, so the result is 100000000..999999999 and always has
             // nine digits. The same number fills both placeholders.
             val randomNum : Int = random.nextInt(900000000) + 100000000
             return url
                 .replace(REPLACE_RANDOM9, randomNum.toString())
                 .replace(REPLACE_TIMESTAMP, randomNum.toString())
         }
        return null
    }

    companion object {
        private const val REPLACE_RANDOM9 = "[Random9]"
        private const val REPLACE_TIMESTAMP = "[timestamp]"
        /**
         * Query key whose value addCustomParams extends with extra pairs.
         */
        val CUSTOM_PARAMS = "cust_params"

        /**
         * String.replace substitutes every occurrence of the placeholder.
         */
        fun addUrlInfo(url: String, urlInfo: String): String {
            return url.replace("[referrer_url]", urlInfo)
        }

        fun addUrlDescriptionInfo(url: String, urlDescriptionInfo: String): String {
            return url.replace("[description_url]", urlDescriptionInfo)
        }

        /**
         * Adds kuid only when an IDFA is stored and sezione only when section is non-empty. A
         * leading "sezione=" is stripped, so "sezione=sport" stores "sport". With neither value
         * the Bundle is empty, and addCustomParams then returns the URL unchanged.
         */
        fun getCustomParams(section: String?): Bundle {
            val customParams = Bundle()
            if (!TextUtils.isEmpty(PreferencesManager.getIDFA(RepApplication.instance))) {
                customParams.putString("kuid", PreferencesManager.getIDFA(RepApplication.instance))
            }
            if (!TextUtils.isEmpty(section)) {
                customParams.putString("sezione", section!!.replace("sezione=", ""))
            }
            return customParams
        }

        /**
         * Exceptions from parsing or decoding are swallowed, so on failure the URL comes back as
         * passed in.
         */
        fun addCustomParams(stringUrl: String, newParams: Bundle): String {
            var stringUrl = stringUrl
            if (newParams.size() > 0) {
                val uri: Uri = Uri.parse(stringUrl)
                try {
                    val queryDict = splitQuery(uri)
                    // Null when the query has no cust_params, and TextUtils.isEmpty treats null as
                    // empty.
                    var values = queryDict[CUSTOM_PARAMS]
                    if (TextUtils.isEmpty(values)) {
                        values = ""
                    } else {
                        // The existing value, decoded once by splitQuery, is joined with "&" so
                        // the new pairs extend it.
                        values += "&"

                    }
                    //add new items
                    try {
                        for (key in newParams.keySet()) {
                            // Each Bundle value is turned into text by concatenation, in keySet
                            // order. For example, existing "a=1" plus kuid=X becomes
                            // "a=1&kuid=X&", and the trailing "&" is trimmed below.
                            values += key + "=" + newParams.get(key) + "&"
                        }
                        //serialize it
                        if (values != null) {
                            if (values.endsWith("&")) {
                                values = values.substring(0, values.length - 1)
                            }
                            // serializeQuery encodes it as one value, so its own "&" and "=" stay inside
                            // cust_params. For example, "a=1&sezione=sport" becomes
                            // "a%3D1%26sezione%3Dsport".
                            queryDict.put(CUSTOM_PARAMS, values!!)
                        }
                        //serialize query
                        val query = serializeQuery(queryDict)
                        if (!TextUtils.isEmpty(query)) {
                            if (stringUrl.contains("?")) {
                                // Keeps only the text before the first "?". Everything after it,
                                // including any fragment, is replaced by the rebuilt query.
                                stringUrl = stringUrl.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                            }
                            stringUrl += "?" + query
                        }
                    } catch (e: Exception) {
                    }

                } catch (e: Exception) {
                }

            }
            return stringUrl
        }

        @Throws(UnsupportedEncodingException::class)
        fun splitQuery(url: Uri): MutableMap<String, String> {
            val query_pairs: MutableMap<String, String> = LinkedHashMap()
            val query: String? = url.encodedQuery
            if (query != null) {
                // dropLastWhile removes only trailing empty pieces; an empty piece in the middle
                // of "a&&b" becomes an empty key with an empty value.
                val pairs: Array<String> = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (p in pairs) {
                    // A pair without "=" is kept with an empty value.
                    val idx: Int = p.indexOf("=")
                    if (idx < 0) {
                        query_pairs[URLDecoder.decode(p, "UTF-8")] = ""
                        continue
                    }
                    // Splits at the first "=", so "x=a=b" maps x to "a=b".
                    query_pairs[URLDecoder.decode(p.substring(0, idx), "UTF-8")] = URLDecoder.decode(p.substring(idx + 1), "UTF-8")
                }
            }
            return query_pairs
        }

        fun serializeQuery(queryDict: Map<String, String>): String {
            var serializedQuery = ""
            // Square brackets are left unencoded, so bracketed placeholders stay literal in the
            // rebuilt query.
            for (key in queryDict.keys) serializedQuery = serializedQuery + Uri.encode(key, "[]") + "=" + Uri.encode(queryDict.get(key), "[]") + "&"
            // Drops the final "&"; an empty map gives an empty string.
            if (serializedQuery.endsWith("&")) {
                serializedQuery = serializedQuery.substring(0, serializedQuery.length - 1)
            }
            return serializedQuery
        }
    }
}
