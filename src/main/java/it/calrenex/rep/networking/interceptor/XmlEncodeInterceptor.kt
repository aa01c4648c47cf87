package it.calrenex.rep.networking.interceptor

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.util.Locale

class XmlEncodeInterceptor(val encoding: String) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        //------------ take the original request ------------
        val request = chain?.request()
        // Replace the response http body with a new one with a different charset
        val originalResponse = chain!!.proceed(request)
        //------------ change encoding ------------
        var contentType = MediaType.parse(String.format(Locale.getDefault(), "application/xml; charset=%s", this.encoding))
        // Reads the whole body into memory and relabels it as application/xml in the given
        // charset, so later decoding uses that charset instead of the server's.
        var responseBody = ResponseBody.create(contentType, originalResponse.body()?.bytes())
        return originalResponse.newBuilder().body(responseBody).build()
    }
}
