/*
 * Pass-through interceptor that forwards the request unchanged and returns the response as is. A
 * null chain throws NullPointerException at proceed.
 */
package it.calrenex.rep.networking.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

open class ExpanderInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        //------------ take the original request ------------
        val request = chain?.request()
        //------------ make the request ------------
        val response = chain!!.proceed(request)
        return response
    }

}
