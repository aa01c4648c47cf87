/*
 * Builds a Retrofit client whose single call fetches any URL and hands back the raw body. Requests
 * pass through the logging interceptor and then ExpanderInterceptor. The fixed base URL only
 * matters when the URL given to expand is relative.
 */
package it.calrenex.rep.networking.retrofitService

import it.calrenex.rep.config.LOG
import it.calrenex.rep.networking.interceptor.ExpanderInterceptor

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.simpleframework.xml.core.Persister

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

interface ExpanderService {
    /**
     * Retrofit's built-in handling returns a ResponseBody, so the SimpleXML converter is never
     * used for this call.
     */
    @GET
    fun expand(@Url url: String): Call<ResponseBody>

    companion object {
        fun create(): ExpanderService {
            val logging = HttpLoggingInterceptor()
            logging.level = if (LOG) {
                HttpLoggingInterceptor.Level.HEADERS
            } else
                HttpLoggingInterceptor.Level.NONE

            val client = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .addInterceptor(ExpanderInterceptor())
                    .build()

            val retrofit = Retrofit.Builder()
                    .addConverterFactory(
                            SimpleXmlConverterFactory.create(Persister())
                    )
                    .client(client)
                    .baseUrl("https://ws.newsapp.example")
                    .build()

            return retrofit.create(ExpanderService::class.java)
        }
    }

}
