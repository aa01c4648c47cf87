/*
 * Untyped map from URL to raw share data, which turns one entry into a typed Share on request.
 */
package it.calrenex.rep.model.newsfeed.share

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ShareResponse : HashMap<String, Any>() {
    fun getShareForKey(url: String?): Share? {
        url.let {
            // A null URL or a missing key gives null rather than throwing.
            if (it != null && this.containsKey(it)) {
                val gson = Gson()
                // Serializes the untyped map value back to JSON and parses it as Share, converting
                // the generic structure into the typed class.
                return gson.fromJson<Share>(
                    gson.toJson(this[it]),
                    object : TypeToken<Share>() {}.type
                )
            } else {
                return null
            }
        }
    }
}
