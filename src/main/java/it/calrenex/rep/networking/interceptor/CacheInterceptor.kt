/*
 * Sends the request normally. If proceeding throws, it retries with only-if-cached and a max-stale
 * of 60*60*24 = 86400 seconds, so a cached copy up to one day stale can be returned.
 */
package it.calrenex.rep.networking.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

open class CacheInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        try {
            return chain!!.proceed(chain.request())
        } catch (e: Exception) {
            val cacheRequest = chain!!.request().newBuilder()
                .header("Cache-Control", "public, only-if-cached,max-stale=" + 60 * 60 * 24).build()
            return chain.proceed(cacheRequest)
        }

    }

}
