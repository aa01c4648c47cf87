package it.calrenex.rep.networking

import okhttp3.HttpUrl

/**
 * A full URL split for Retrofit: baseUrl is scheme, host and port ending in "/", and filePath is
 * the encoded path without its leading "/". Query and fragment are not kept.
 */
class RetrofitUrl(val baseUrl: String, val filePath: String) {

    companion object {
        /**
         * Returns null when url is not a valid http or https URL.
         */
        fun parseFrom(url: String): RetrofitUrl? {
            return HttpUrl.parse(url)?.let {
                RetrofitUrl(it.resolve("/").toString(), it.encodedPath().removePrefix("/"))
            }
        }
    }
}
