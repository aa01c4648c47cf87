package it.calrenex.rep.networking.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Override network response headers to relax cache policy:
 * + if the header is missing or contains one of the following
 * no-store
 * no-cache
 * must-revalidate
 * max-age=0
 * change the cache policy to
 * public, max-age=5000
 */
open class FastSearchCacheNetworkInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        val response = chain!!.proceed(chain.request())

        val cacheControl = response.header("Cache-Control")
        // These are substring checks, so a value such as "private, no-cache" also matches.
        if (cacheControl == null || (cacheControl.contains("no-store")
                        || cacheControl.contains("no-cache") || cacheControl.contains("must-revalidate")
                        || cacheControl.contains("max-age=0"))) {
            return response.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, max-age=" + 5000).build()
        } else {
            return response
        }
    }

}
